/*
 * Provides the mail list's empty state: a shared lambda that centers an illustration above a
 * localized message, and a LazyListScope extension that inserts it as one keyed item. Nothing here
 * checks whether the list is empty. The caller decides when to call emptyMailListMessage inside
 * its lazy list builder.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

// Placeholder item shown when the mail list has no entries.
internal val mailListPaneEmptyLambda: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillParentMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // fillParentMaxSize on the Box above makes this single item as large as the list's
        // viewport. That places the Column in the middle of the visible area instead of at the top
        // of the list.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image's description reuses the caption's key, so assistive tools read the same
            // message as sighted users.
            AssetImage(
                imageName = "empty_data.png",
                contentDescription = LanguageManager.text("mail.list.empty"),
                modifier = Modifier.size(120.dp),
            )
            // The grey caption sits 16 dp below the 120 dp image.
            Text(
                text = LanguageManager.text("mail.list.empty"),
                modifier = Modifier.padding(top = 16.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Adds the empty-list placeholder as one lazy item.
 */
internal fun LazyListScope.emptyMailListMessage() {
    // The fixed key keeps this item's identity stable across recompositions. Adding it twice to
    // one list would create duplicate keys, which lazy lists reject with an exception.
    item(key = "empty_mail_list", content = mailListPaneEmptyLambda)
}
