/*
 * Builds a Compose screen for adding or editing a contact with three fields: name, email and
 * remarks. ContactAddPage and ContactEditPage both hand off to ContactFormPage. They differ only
 * in the localized title and confirm keys and in the starting field values, which the edit page
 * takes from a WMailContactDetail. ContactFormPage keeps the field text as saveable state and
 * validates it when the user confirms, either from the top bar or from the email field's Done key;
 * only valid input reaches the caller's onConfirm. The caller owns isSubmitting, which locks the
 * inputs and Cancel and swaps the confirm button for a spinner. Every visible string is looked up
 * through LanguageManager by key.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.directory.WMailContactDetail
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * Starts every field empty and labels the confirm button with the "common.ok" key.
 */
@Composable
fun ContactAddPage(
    isSubmitting: Boolean,
    onCancel: () -> Unit,
    onConfirm: (name: String, email: String, remarks: String) -> Unit
) {
    ContactFormPage(
        titleKey = "contacts.add_title",
        confirmTextKey = "common.ok",
        initialName = "",
        initialEmail = "",
        initialRemarks = "",
        isSubmitting = isSubmitting,
        onCancel = onCancel,
        onConfirm = onConfirm
    )
}

/**
 * Null name, email or remark on the contact becomes an empty string, so each field always starts
 * with non-null text.
 */
@Composable
fun ContactEditPage(
    contact: WMailContactDetail,
    isSubmitting: Boolean,
    onCancel: () -> Unit,
    onConfirm: (name: String, email: String, remarks: String) -> Unit
) {
    ContactFormPage(
        titleKey = "contacts.edit",
        confirmTextKey = "contacts.save",
        initialName = contact.name.orEmpty(),
        initialEmail = contact.email.orEmpty(),
        initialRemarks = contact.remark.orEmpty(),
        isSubmitting = isSubmitting,
        onCancel = onCancel,
        onConfirm = onConfirm
    )
}

@Composable
private fun ContactFormPage(
    titleKey: String,
    confirmTextKey: String,
    initialName: String,
    initialEmail: String,
    initialRemarks: String,
    isSubmitting: Boolean,
    onCancel: () -> Unit,
    onConfirm: (name: String, email: String, remarks: String) -> Unit
) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation. Because
    // the initial value is the key, a different initialName from the caller resets the field to
    // that value and drops local edits.
    var name by rememberSaveable(initialName) { mutableStateOf(initialName) }
    var email by rememberSaveable(initialEmail) { mutableStateOf(initialEmail) }
    var remarks by rememberSaveable(initialRemarks) { mutableStateOf(initialRemarks) }
    val context = LocalContext.current
    val confirm = {
        if (!isSubmitting) {
            when {
                name.isBlank() -> Toast.makeText(
                    context,
                    LanguageManager.text("contacts.name_required"),
                    Toast.LENGTH_SHORT
                ).show()
                // The email is trimmed only for the Android EMAIL_ADDRESS pattern check, so
                // surrounding spaces do not fail it. An empty email fails the match, which makes
                // email effectively required.
                !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> Toast.makeText(
                    context,
                    LanguageManager.text("contacts.email_invalid"),
                    Toast.LENGTH_SHORT
                ).show()
                else -> onConfirm(name, email, remarks)
            }
        }
    }
    // imePadding shrinks the column when the soft keyboard opens, so the fields stay above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7))
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ContactAddTopBar(
            titleKey = titleKey,
            confirmTextKey = confirmTextKey,
            isSubmitting = isSubmitting,
            onCancel = onCancel,
            onConfirm = confirm
        )

        // Caps the form at 600dp on wide screens; the outer column's CenterHorizontally keeps it
        // centred.
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            ContactFormSectionTitle("contacts.section.personal")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.c_f8f9fa))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The name field uses ImeAction.Next and keeps the default no-op onDone, so only
                // the email field can submit from the keyboard.
                ContactInputField(
                    value = name,
                    onValueChange = { name = it },
                    placeholderKey = "contacts.name_placeholder",
                    iconName = "input_person.png",
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    enabled = !isSubmitting
                )
                Spacer(modifier = Modifier.height(12.dp))
                // With ImeAction.Done and onDone wired to confirm, pressing Done runs the same
                // validation as the top bar button.
                ContactInputField(
                    value = email,
                    onValueChange = { email = it },
                    placeholderKey = "contacts.email_placeholder",
                    iconName = "input_email.png",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                    enabled = !isSubmitting,
                    onDone = confirm
                )
            }

            // This 8dp strip is painted in the page background colour to visually separate the two
            // sections.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(colorResource(R.color.c_edf1f7))
            )

            ContactFormSectionTitle("contacts.section.company_remarks")
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.c_f8f9fa))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                ContactRemarksField(
                    value = remarks,
                    onValueChange = { remarks = it },
                    enabled = !isSubmitting
                )
            }
        }
    }
}

/**
 * Cancel sits at the start of the bar, the title in the centre, and the confirm text or a spinner
 * at the end. The inner box is capped at 600dp so the bar lines up with the form below it.
 */
@Composable
private fun ContactAddTopBar(
    titleKey: String,
    confirmTextKey: String,
    isSubmitting: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .height(44.dp),
        ) {
            // clickable comes before padding, so the padded area is part of the touch target.
            // Cancel is disabled while a submit is in progress.
            Text(
                text = LanguageManager.text("common.cancel"),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(enabled = !isSubmitting, onClick = onCancel)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
            )
            // The 88dp side padding keeps the centred title clear of the Cancel and confirm
            // buttons. Long titles are cut to one line with an ellipsis.
            Text(
                text = LanguageManager.text(titleKey),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 88.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // While submitting, the spinner takes the confirm button's place, so the button cannot
            // be tapped again.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 20.dp)
                        .size(18.dp),
                    color = colorResource(R.color.c_2563eb),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = LanguageManager.text(confirmTextKey),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable(onClick = onConfirm)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = colorResource(R.color.c_2563eb),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Each section header is 48dp tall, with one bold, spaced-out line of text anchored to its
 * bottom-left.
 */
@Composable
private fun ContactFormSectionTitle(
    textKey: String,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        Text(
            text = LanguageManager.text(textKey),
            color = colorResource(R.color.c_9ca3af),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.92.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Draws a rounded 48dp row with an asset icon followed by a single-line text field. onDone
 * defaults to doing nothing, so only callers that pass it get a submit action.
 */
@Composable
private fun ContactInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholderKey: String,
    iconName: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    enabled: Boolean,
    onDone: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.c_edeff2), RoundedCornerShape(12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so accessibility services skip it as decorative.
        AssetImage(
            imageName = iconName,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 16.dp, end = 12.dp)
                .size(20.dp)
        )
        // weight(1f) gives the text field all the row width left after the icon and its padding.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(end = 16.dp),
            enabled = enabled,
            textStyle = TextStyle(
                color = colorResource(R.color.c_1f2937),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isEmpty()) {
                    // The placeholder appears only while the value is empty. It is decoration only
                    // and never becomes part of the value passed to onValueChange.
                    Text(
                        text = LanguageManager.text(placeholderKey),
                        color = colorResource(R.color.c_9ca3af),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                innerTextField()
            },
        )
    }
}

/**
 * The remarks field is not single-line and has a fixed 108dp height, so it can hold several lines.
 * Unlike name and email, remarks are never validated and may be empty.
 */
@Composable
private fun ContactRemarksField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(108.dp)
            .background(colorResource(R.color.c_edeff2), RoundedCornerShape(12.dp))
            .padding(12.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = colorResource(R.color.c_1f2937),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Default,
        ),
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // The placeholder key is fixed here rather than passed in, because only the
                // remarks section uses this field.
                Text(
                    text = LanguageManager.text("contacts.remarks_placeholder"),
                    color = colorResource(R.color.c_9ca3af),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            innerTextField()
        },
    )
}
