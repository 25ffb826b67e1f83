/*
 * Draws a bottom bar of three equal-width tabs, each an icon above a localized label. The caller
 * owns the selection: it passes the selected index in and gets the clicked index back through
 * onTabSelected. The bar keeps no state of its own, so it only shows a new highlight after the
 * caller changes selectedTab. The selected tab gets the selected icon and an accent text color.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

@Composable
fun MailMainBottomBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit
) {
    // The three arrays match by position (0 mail, 1 contacts, 2 me), so a new tab must be added to
    // all three, or the icon lookups go past the end of an array.
    val tabs = arrayOf("tab.mail", "tab.contacts", "tab.me")
    val tabIconsSelected = arrayOf("tab_mail_sel.png", "tab_contact_sel.png", "tab_me_sel.png")
    val tabIcons = arrayOf("tab_mail.png", "tab_contact.png", "tab_me.png")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(Color.White),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The index is both the value compared with selectedTab and the value sent on click, so a
        // selectedTab outside 0..2 leaves every tab unselected.
        tabs.forEachIndexed { index, tabKey ->
            val isSelected = selectedTab == index
            // Because of weight(1f), each tab takes a third of the row, and the whole column is
            // the click target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp)
                    .clickable { onTabSelected(index) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The same localized text serves as the icon's accessibility description and the
                // visible label below it.
                AssetImage(
                    imageName = if (isSelected) tabIconsSelected[index] else tabIcons[index],
                    contentDescription = LanguageManager.text(tabKey),
                    modifier = Modifier.size(24.dp)
                )
                Text(
                    LanguageManager.text(tabKey),
                    modifier = Modifier.padding(top = 4.dp),
                    color = if (isSelected) colorResource(R.color.c_2563eb) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}
