/*
 * Draws the mail screen's header: a 48dp white row with a menu icon, the localized mail title, a
 * search icon and a compose icon, then a 1dp divider. It holds no state; each icon forwards taps
 * to its matching callback, and every shown text comes from a LanguageManager key.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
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
fun MailTopBar(
  onMenuClick: () -> Unit,
  onSearchClick: () -> Unit,
  onComposeClick: () -> Unit
) {
  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // Background is applied before padding, so white fills the full row, including the 16dp side
    // insets.
    Row(
      modifier = Modifier.fillMaxWidth().height(48.dp).background(Color.White)
        .padding(horizontal = 16.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Clickable follows size, so the tap area is exactly the 24dp icon.
      AssetImage(
        "navi_menu.png",
        LanguageManager.text("mail.drawer.open"),
        modifier = Modifier.size(24.dp).clickable(onClick = onMenuClick)
      )
      // weight(1f) gives the title all leftover width and pushes the last two icons right; in a
      // 360dp row, 328dp remain after padding, leaving 244dp for the title.
      Text(
        text = LanguageManager.text("tab.mail"),
        color = colorResource(R.color.c_1f2937),
        fontSize = 18.sp,
        modifier = Modifier.padding(start = 12.dp).weight(1f)
      )
      AssetImage(
        "navi_search.png",
        LanguageManager.text("mail.list.search_placeholder"),
        modifier = Modifier.size(24.dp).clickable(onClick = onSearchClick)
      )
      // Padding precedes size and clickable, so the 12dp gap stays outside the tap area.
      AssetImage(
        "navi_add.png",
        LanguageManager.text("mail.home.compose"),
        modifier = Modifier.padding(start = 12.dp).size(24.dp).clickable(onClick = onComposeClick)
      )
    }
    HorizontalDivider(
      thickness = 1.dp,
      color = colorResource(R.color.c_171d4b9d)
    )
  }

}
