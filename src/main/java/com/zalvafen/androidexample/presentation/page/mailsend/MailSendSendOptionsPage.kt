/*
 * Draws the mail compose send-options panel as a fixed-height column of rows that share one layout
 * helper. The panel keeps no state of its own. Each switch reports a copy of the given options
 * with one field changed through onSendOptionsChanged, and the caller must pass the new value back
 * in for the switch to move. The schedule row only forwards taps to onScheduleClick and shows the
 * chosen time formatted in the device locale.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Send options panel: read receipt and separate send switches, and the scheduled-send row that
 * opens the schedule picker (its chosen time is shown).
 */
@Composable
fun MailSendSendOptionsPage(
    sendOptions: MailSendSendOptions,
    onSendOptionsChanged: (MailSendSendOptions) -> Unit,
    onScheduleClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(colorResource(R.color.c_ffffff)),
    ) {
        HorizontalDivider(color = colorResource(R.color.c_edeff2))
        SendOptionRow(LanguageManager.text("mail.compose.send_options.read_receipt")) {
            Switch(
                checked = sendOptions.readReceipt,
                onCheckedChange = { onSendOptionsChanged(sendOptions.copy(readReceipt = it)) },
            )
        }
        SendOptionRow(LanguageManager.text("mail.compose.send_options.separate_send")) {
            Switch(
                checked = sendOptions.separateSend,
                onCheckedChange = { onSendOptionsChanged(sendOptions.copy(separateSend = it)) },
            )
        }
        SendOptionRow(
            LanguageManager.text("mail.compose.send_options.schedule"),
            Modifier.clickable(onClick = onScheduleClick),
        ) {
            // Shows the time only while schedule is on and a time is set. For example, schedule
            // false with a stored scheduledAtMillis still gives an empty string, so the row stays
            // blank instead of showing an old time.
            Text(
                text = sendOptions.scheduledAtMillis?.takeIf { sendOptions.schedule }
                    ?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(it)) }
                    .orEmpty(),
                color = colorResource(R.color.c_2563eb),
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * The label takes the leftover width through weight(1f), which pushes the trailing control to the
 * right edge. A caller's modifier, such as the schedule row's clickable, is applied before the
 * size and padding, so the whole 64dp row, padding included, takes the tap.
 */
@Composable
private fun SendOptionRow(label: String, modifier: Modifier = Modifier, trailing: @Composable () -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
        )
        trailing()
    }
}
