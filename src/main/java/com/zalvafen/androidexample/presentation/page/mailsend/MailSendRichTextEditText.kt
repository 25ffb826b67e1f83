/*
 * Provides an EditText for composing mail that stores character styles (size, color, bold) and
 * paragraph styles (bullet, center, quote) as spans, shows inline images over token strings,
 * appends HTML signatures and converts the result back to HTML. User edits pass through a
 * TextWatcher that applies the current typing style to newly typed characters and reports the text
 * to onContentChanged. Programmatic edits set isUpdating so the watcher neither restyles nor
 * reports, and each such path notifies once itself afterwards. Inline images are decoded from
 * content URIs onto their tokens, while signature images start as invisible placeholders that
 * background threads replace once loaded. createHtml walks the text by paragraph and by character
 * to rebuild tags and inline styles, and adds the stored signature HTML only while the trailing
 * signature text is unchanged.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.TextKeyListener
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.BulletSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.QuoteSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.data.business.BusinessComponent

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * Pairs an img source from signature HTML with the exact placeholder drawable returned for it;
 * that object identity is how the loaded bitmap finds its span later.
 */
private data class PendingSignatureImage(
    val source: String,
    val placeholder: Drawable,
)

/**
 * Single-view rich text editor; minimumHeightDp is converted to pixels for the view's minimum
 * height.
 */
class MailSendRichTextEditText(
    context: Context,
    private val minimumHeightDp: Int = 160,
) : AppCompatEditText(context) {

    /**
     * Set around programmatic edits so the TextWatcher neither applies the typing style nor calls
     * onContentChanged; the calling method reports the change itself where needed.
     */
    private var isUpdating = false
    /**
     * Caret offset used as the insertion point by insertText and insertImages; refreshed by
     * onSelectionChanged and captureSelection, and moved past each insertion.
     */
    private var savedSelection = 0
    /**
     * Typing style applied to newly typed or inserted text; applyFontSize, applyFontColor and
     * toggleFontBold change it even when nothing is selected.
     */
    private var currentFontSizeSp = 14
    private var currentFontColor = context.getColor(R.color.c_1f2937)
    private var currentFontBold = false
    /**
     * Range of the last change, recorded in onTextChanged and read in afterTextChanged, which is
     * the callback where the Editable may be modified.
     */
    private var changedStart = 0
    private var changedCount = 0
    /**
     * Images whose tokens currently carry ImageSpans; setRichContent compares against it to skip
     * re-rendering, and insertImages extends it.
     */
    private var renderedImages: List<MailSendInlineImage> = emptyList()
    /**
     * Offset where the first appended signature begins; later appends leave it unchanged, so
     * several signatures form one trailing block.
     */
    private var signatureStart: Int? = null
    private var signatureHtml: String? = null
    /**
     * Concatenated plain text of every inserted signature block; createHtml treats the signature
     * as intact only while the editor text ends with exactly this string.
     */
    private var signatureText: String = ""

    var onEditorFocusChanged: ((Boolean) -> Unit)? = null
    var onContentChanged: ((String) -> Unit)? = null

    /**
     * Configures a borderless, top-aligned multi-line field at 14sp, matching currentFontSizeSp,
     * without the full-screen IME extract UI.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        setTextColor(currentFontColor)
        gravity = Gravity.TOP or Gravity.START
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setPadding(0, 0, 0, 0)
        minHeight = dp(minimumHeightDp)
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        setOnFocusChangeListener { _, hasFocus -> onEditorFocusChanged?.invoke(hasFocus) }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            // For typing "a" at offset 5 this records start=5 and count=1, so afterTextChanged
            // styles [5,6); only user edits reach onContentChanged.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changedStart = start
                changedCount = count
                if (!isUpdating) {
                    onContentChanged?.invoke(s?.toString().orEmpty())
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Deletions (count 0) and programmatic edits are left unstyled here.
                if (isUpdating || changedCount <= 0 || s == null) return
                val end = changedStart + changedCount
                applyCurrentStyle(s, changedStart, end)
            }
        })
    }

    /**
     * Switches focus, cursor, key input and selectability together; a null key listener stops
     * typing while the text stays visible.
     */
    fun setReadOnly(readOnly: Boolean) {
        isFocusable = !readOnly
        isFocusableInTouchMode = !readOnly
        isCursorVisible = !readOnly
        keyListener = if (readOnly) {
            null
        } else {
            TextKeyListener.getInstance()
        }
        setTextIsSelectable(!readOnly)
    }

    /**
     * Clears under isUpdating so the watcher stays silent, forgets the signature block, then
     * reports the empty text once.
     */
    fun clearRichContent() {
        isUpdating = true
        text?.clear()
        isUpdating = false
        signatureStart = null
        signatureHtml = null
        signatureText = ""
        onContentChanged?.invoke("")
    }

    /**
     * Replaces the text only when it differs and renders images only when the list differs;
     * replaced text is a plain SpannableString, so earlier spans and signature tracking are
     * dropped.
     */
    fun setRichContent(value: String, images: List<MailSendInlineImage>) {
        if (text?.toString() != value) {
            signatureStart = null
            signatureHtml = null
            signatureText = ""
            // Keeps the caret offset, clamped to the new length: a caret at 40 with a 25-character
            // value ends at 25.
            val selection = selectionStart.coerceIn(0, value.length)
            isUpdating = true
            setText(SpannableString(value))
            setSelection(selection)
            isUpdating = false
        }
        // List equality decides whether to re-render, and the new list then replaces the old one.
        if (renderedImages != images) {
            renderImages(images)
            renderedImages = images
        }
    }

    /**
     * Stores the caret clamped to the text length so a later insert uses it.
     */
    fun captureSelection() {
        savedSelection = selectionStart.coerceIn(0, text?.length ?: 0)
    }

    /**
     * Inserts all image tokens back to back at the saved caret, moves the caret past them and
     * reports the new text; an empty list or missing Editable does nothing.
     */
    fun insertImages(images: List<MailSendInlineImage>) {
        if (images.isEmpty()) return
        val editableText = editableText ?: return
        val insertAt = savedSelection.coerceIn(0, editableText.length)
        val value = images.joinToString("") { it.token }
        isUpdating = true
        editableText.insert(insertAt, value)
        setSelection(insertAt + value.length)
        isUpdating = false
        // The combined list lets renderImages clear and re-add spans for earlier tokens as well as
        // the new ones.
        renderImages(renderedImages + images)
        renderedImages = renderedImages + images
        onContentChanged?.invoke(editableText.toString())
        savedSelection = insertAt + value.length
    }

    /**
     * Inserts at the saved caret, then moves caret and savedSelection past the inserted text;
     * empty input does nothing.
     */
    fun insertText(value: String) {
        if (value.isEmpty()) return
        val editableText = editableText ?: return
        val insertAt = savedSelection.coerceIn(0, editableText.length)
        isUpdating = true
        editableText.insert(insertAt, value)
        setSelection(insertAt + value.length)
        isUpdating = false
        // Styled explicitly because the watcher skips styling while isUpdating is set.
        applyCurrentStyle(editableText, insertAt, insertAt + value.length)
        onContentChanged?.invoke(editableText.toString())
        savedSelection = insertAt + value.length
    }

    /**
     * Parses the HTML, inserts it as styled text at the end of the editor, records it as the
     * signature block and starts background loading for its images; blank HTML is ignored.
     */
    fun appendSignature(html: String) {
        if (html.isBlank()) return
        val editable = editableText ?: return
        val pendingImages = mutableListOf<PendingSignatureImage>()
        // Images are inserted as transparent placeholders and loaded in the background.
        val parsedHtml = Html.fromHtml(
            html,
            Html.FROM_HTML_MODE_LEGACY,
            { source ->
                val placeholder = ColorDrawable(Color.TRANSPARENT)
                // A 1x1 transparent drawable keeps an ImageSpan in the text until the real bitmap
                // arrives.
                placeholder.setBounds(0, 0, 1, 1)
                pendingImages += PendingSignatureImage(source, placeholder)
                placeholder
            },
            null,
        )
        val insertion = SpannableStringBuilder()
        // Puts the signature on its own line and ends it with a newline: text "Hi" plus signature
        // "Bob" inserts "\nBob\n".
        if (editable.isNotEmpty() && editable.last() != '\n') {
            insertion.append('\n')
        }
        insertion.append(parsedHtml)
        if (insertion.isNotEmpty() && insertion.last() != '\n') {
            insertion.append('\n')
        }
        val insertAt = editable.length
        // Only the first signature sets the start; later ones extend the block, with their HTML
        // joined by <br> and their text appended to signatureText.
        if (signatureStart == null) {
            signatureStart = insertAt
        }
        signatureHtml = listOfNotNull(signatureHtml, html.trim()).joinToString("<br>")
        signatureText += insertion.toString()
        isUpdating = true
        if (insertion.isNotEmpty()) {
            editable.insert(insertAt, insertion)
        }
        setSelection(editable.length)
        isUpdating = false
        onContentChanged?.invoke(editable.toString())
        savedSelection = editable.length
        // Every placeholder lies at or after insertAt, so the loader searches from there.
        loadSignatureImages(insertAt, pendingImages)
    }

    /**
     * Acts on every paragraph touched by the selection. List and quote are toggles: if any
     * paragraph lacks the span, all of them get it, and if all have it, it is removed from all.
     * Center removes existing alignment spans and sets centering; this branch never removes
     * centering.
     */
    fun applyParagraphStyle(style: MailSendParagraphStyle) {
        val editable = editableText ?: return
        val ranges = paragraphRanges(editable)
        if (ranges.isEmpty()) return
        when (style) {
            MailSendParagraphStyle.UNORDERED_LIST -> {
                val shouldCreateList = ranges.any { range ->
                    editable.getSpans(range.first, range.second, BulletSpan::class.java).isEmpty()
                }
                ranges.forEach { range ->
                    if (shouldCreateList) {
                        // Each paragraph gets its own bullet with an 8dp gap; exclusive flags keep
                        // text inserted at the span edges outside it.
                        editable.setSpan(
                            BulletSpan(dp(8)),
                            range.first,
                            range.second,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    } else {
                        editable.getSpans(range.first, range.second, BulletSpan::class.java).forEach {
                            editable.removeSpan(it)
                        }
                    }
                }
            }

            MailSendParagraphStyle.CENTER -> {
                ranges.forEach { range ->
                    editable.getSpans(range.first, range.second, AlignmentSpan::class.java).forEach {
                        editable.removeSpan(it)
                    }
                    editable.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        range.first,
                        range.second,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }

            MailSendParagraphStyle.QUOTE -> {
                val shouldCreateQuote = ranges.any { range ->
                    editable.getSpans(range.first, range.second, QuoteSpan::class.java).isEmpty()
                }
                ranges.forEach { range ->
                    if (shouldCreateQuote) {
                        editable.setSpan(
                            QuoteSpan(),
                            range.first,
                            range.second,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    } else {
                        editable.getSpans(range.first, range.second, QuoteSpan::class.java).forEach {
                            editable.removeSpan(it)
                        }
                    }
                }
            }
        }
        invalidate()
    }

    /**
     * Returns (start, newline-or-end) pairs for each paragraph overlapped by the selection or
     * holding the caret.
     */
    private fun paragraphRanges(editable: Editable): List<Pair<Int, Int>> {
        // An empty editor yields one empty paragraph, so spans can still be placed at 0..0.
        if (editable.isEmpty()) return listOf(0 to 0)
        val selectionStartIndex = selectionStart.coerceIn(0, editable.length)
        val selectionEndIndex = selectionEnd.coerceIn(0, editable.length)
        val firstParagraphStart = paragraphStart(minOf(selectionStartIndex, selectionEndIndex))
        val lastParagraphEnd = paragraphEnd(
            (if (selectionStartIndex == selectionEndIndex) {
                selectionEndIndex
            } else {
                // A selection that ends right after a newline does not include the next paragraph:
                // for "ab\ncd" with selection 0..3 the end becomes 2 and only (0,2) is returned.
                maxOf(selectionStartIndex, selectionEndIndex) - 1
            }).coerceAtLeast(0),
            editable,
        )

        val ranges = mutableListOf<Pair<Int, Int>>()
        var paragraphStart = firstParagraphStart
        // Steps from paragraph to paragraph, each starting one past the previous newline, until
        // the last paragraph end is reached.
        while (paragraphStart <= lastParagraphEnd) {
            val paragraphEnd = paragraphEnd(paragraphStart, editable)
            ranges += paragraphStart to paragraphEnd
            if (paragraphEnd >= lastParagraphEnd) break
            paragraphStart = paragraphEnd + 1
        }
        return ranges
    }

    /**
     * Stores the size for future typing and, if text is selected, gives the selection this size
     * alone.
     */
    fun applyFontSize(sizeSp: Int) {
        currentFontSizeSp = sizeSp
        val editable = editableText ?: return
        selectedTextRange(editable)?.let { (start, end) ->
            val spans = editable.getSpans(start, end, AbsoluteSizeSpan::class.java)
            // Existing size spans are cut back to their parts outside the selection, so the new
            // span is the only size on the selected text.
            preserveSpansOutsideSelection(editable, spans, start, end) { span ->
                AbsoluteSizeSpan(span.size, false)
            }
            editable.setSpan(
                createFontSizeSpan(sizeSp),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        invalidate()
    }

    /**
     * Stores the resolved color for future typing and recolors any selection the same way
     * applyFontSize resizes it.
     */
    fun applyFontColor(colorRes: Int) {
        currentFontColor = context.getColor(colorRes)
        val editable = editableText ?: return
        selectedTextRange(editable)?.let { (start, end) ->
            val spans = editable.getSpans(start, end, ForegroundColorSpan::class.java)
            preserveSpansOutsideSelection(editable, spans, start, end) { span ->
                ForegroundColorSpan(span.foregroundColor)
            }
            editable.setSpan(
                ForegroundColorSpan(currentFontColor),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        invalidate()
    }

    /**
     * With a selection, makes it all bold unless every character is already bold, in which case
     * bold is removed; returns the new typing state.
     */
    fun toggleFontBold(): Boolean? {
        val editable = editableText
        val range = editable?.let { selectedTextRange(it) }
        if (editable != null && range != null) {
            val (start, end) = range
            var selectionHasBold = true
            // A single character without a bold StyleSpan makes the toggle turn bold on.
            for (index in start until end) {
                val spans = editable.getSpans(index, index + 1, StyleSpan::class.java)
                if (spans.none { span -> span.style == Typeface.BOLD }) {
                    selectionHasBold = false
                    break
                }
            }
            currentFontBold = !selectionHasBold

            // Bold spans touching the selection are trimmed to its outside; StyleSpans of other
            // styles stay.
            editable.getSpans(start, end, StyleSpan::class.java)
                .filter { span -> span.style == Typeface.BOLD }
                .toTypedArray()
                .let { spans ->
                    preserveSpansOutsideSelection(editable, spans, start, end) { span ->
                        StyleSpan(span.style)
                    }
                }

            if (currentFontBold) {
                editable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            invalidate()
            return currentFontBold
        }
        // With no selection only the typing state flips, affecting text typed afterwards.
        currentFontBold = !currentFontBold
        invalidate()
        return currentFontBold
    }

    /**
     * Returns "" without an Editable, null when there is nothing styled and no signature, and
     * otherwise the body HTML followed by the signature HTML.
     */
    fun createHtml(images: List<MailSendInlineImage>): String? {
        val editable = editableText ?: return ""
        // The signature only counts while the text still ends with it unchanged.
        val activeSignature = signatureHtml.takeIf {
            signatureStart != null && editable.toString().endsWith(signatureText)
        }
        // With an active signature the body stops at signatureStart, so the signature text is not
        // converted; its stored HTML is appended instead.
        val contentEnd = activeSignature?.let { signatureStart ?: editable.length } ?: editable.length
        // Typed text always receives size and color spans from applyCurrentStyle, so this is
        // normally true once the user has typed; text set through setRichContent carries none.
        val hasParagraphStyle = editable.getSpans(0, contentEnd, BulletSpan::class.java).isNotEmpty() ||
            editable.getSpans(0, contentEnd, AlignmentSpan::class.java).isNotEmpty() ||
            editable.getSpans(0, contentEnd, QuoteSpan::class.java).isNotEmpty() ||
            editable.getSpans(0, contentEnd, AbsoluteSizeSpan::class.java).isNotEmpty() ||
            editable.getSpans(0, contentEnd, ForegroundColorSpan::class.java).isNotEmpty() ||
            editable.getSpans(0, contentEnd, StyleSpan::class.java).isNotEmpty()
        if (!hasParagraphStyle && activeSignature == null) {
            return null
        }
        val out = StringBuilder()
        if (contentEnd > 0) {
            val lines = createHtmlLines(editable, images, contentEnd)
            var index = 0
            while (index < lines.size) {
                val line = lines[index]
                // Consecutive list lines are grouped into one <ul>; other lines are joined by
                // <br>, with none after the final line.
                if (line.isList) {
                    out.append("<ul>")
                    while (index < lines.size && lines[index].isList) {
                        out.append("<li>").append(formatHtmlLine(lines[index])).append("</li>")
                        index++
                    }
                    out.append("</ul>")
                    continue
                }
                out.append(formatHtmlLine(line))
                if (index < lines.lastIndex) {
                    out.append("<br>")
                }
                index++
            }
        }
        val body = out.toString()
        // A non-blank body gets "<br>" plus the signature HTML appended; a blank body is returned
        // as it is.
        return activeSignature?.let { signature -> body + if (body.isBlank()) "" else "<br>$signature" } ?: body
    }

    /**
     * Splits [0, endExclusive) into lines at newlines and records each line's formatted content
     * and paragraph flags.
     */
    private fun createHtmlLines(
        editable: Editable,
        images: List<MailSendInlineImage>,
        endExclusive: Int = editable.length,
    ): List<MailSendHtmlLine> {
        val lines = mutableListOf<MailSendHtmlLine>()
        var paragraphStart = 0
        while (paragraphStart <= endExclusive) {
            // For "ab\ncd" with end 5 this gives [0,2) and [3,5); for "ab\n" with end 3 it gives
            // [0,2) and an empty [3,3), so a trailing newline produces an empty last line.
            val nextBreak = indexOf(editable, "\n", paragraphStart).takeIf { it >= 0 && it <= endExclusive } ?: endExclusive
            lines += MailSendHtmlLine(
                content = formatCharacterStyles(editable, paragraphStart, nextBreak, images),
                isList = editable.getSpans(paragraphStart, nextBreak, BulletSpan::class.java).isNotEmpty(),
                isQuote = editable.getSpans(paragraphStart, nextBreak, QuoteSpan::class.java).isNotEmpty(),
                isCenterAligned = editable.getSpans(paragraphStart, nextBreak, AlignmentSpan::class.java)
                    .firstOrNull()?.alignment == Layout.Alignment.ALIGN_CENTER,
            )
            if (nextBreak == endExclusive) break
            paragraphStart = nextBreak + 1
        }
        return lines
    }

    /**
     * Centering wraps the content in a div and quoting wraps that, so a centered quote becomes
     * <blockquote><div ...>content</div></blockquote>.
     */
    private fun formatHtmlLine(line: MailSendHtmlLine): String {
        val aligned = if (line.isCenterAligned) {
            "<div style=\"text-align:center\">${line.content}</div>"
        } else {
            line.content
        }
        return if (line.isQuote) "<blockquote>$aligned</blockquote>" else aligned
    }

    /**
     * Offset just after the previous newline; at position 0 the search starts from -1, finds
     * nothing and 0 results.
     */
    private fun paragraphStart(position: Int): Int {
        val value = text?.toString() ?: return 0
        return value.lastIndexOf('\n', position - 1) + 1
    }

    /**
     * Offset of the next newline at or after start, or the text length when none follows.
     */
    private fun paragraphEnd(start: Int, editable: Editable): Int =
        indexOf(editable, "\n", start).takeIf { it >= 0 } ?: editable.length

    /**
     * Orders a backwards selection as start to end; a collapsed selection gives null.
     */
    private fun selectedTextRange(editable: Editable): Pair<Int, Int>? {
        val start = selectionStart.coerceIn(0, editable.length)
        val end = selectionEnd.coerceIn(0, editable.length)
        if (start == end) return null
        return minOf(start, end) to maxOf(start, end)
    }

    /**
     * Removes each span and re-adds copies only for the parts outside [start, end), keeping the
     * original flags: a span over [2,10) with selection [4,6) becomes copies over [2,4) and
     * [6,10). A span lying fully inside the selection is simply removed. Copies are needed because
     * a span object holds only one range.
     */
    private fun <T : Any> preserveSpansOutsideSelection(
        editable: Editable,
        spans: Array<T>,
        start: Int,
        end: Int,
        copySpan: (T) -> T,
    ) {
        spans.forEach { span ->
            val spanStart = editable.getSpanStart(span)
            val spanEnd = editable.getSpanEnd(span)
            val spanFlags = editable.getSpanFlags(span)
            editable.removeSpan(span)
            if (spanStart < start) {
                editable.setSpan(
                    copySpan(span),
                    spanStart,
                    start,
                    spanFlags,
                )
            }
            if (spanEnd > end) {
                editable.setSpan(
                    copySpan(span),
                    end,
                    spanEnd,
                    spanFlags,
                )
            }
        }
    }

    /**
     * Stores pixels (dip=false) computed with scaledDensity: 16sp at scaledDensity 2.0 gives 32px,
     * and formatCharacterStyles divides by the same factor to get 16 back.
     */
    private fun createFontSizeSpan(sizeSp: Int): AbsoluteSizeSpan =
        AbsoluteSizeSpan((sizeSp * resources.displayMetrics.scaledDensity).toInt(), false)

    /**
     * Applies the typing size, color and, if on, bold to [start, end); an empty range or one past
     * the text end is ignored.
     */
    private fun applyCurrentStyle(editable: Editable, start: Int, end: Int) {
        if (start >= end || end > editable.length) return
        editable.setSpan(
            createFontSizeSpan(currentFontSizeSp),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        editable.setSpan(
            ForegroundColorSpan(currentFontColor),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        if (currentFontBold) {
            editable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /**
     * Emits HTML one character at a time, so each styled character gets its own span element: bold
     * "hi" becomes two spans. Image tokens are copied verbatim, without escaping, and skipped as a
     * whole.
     */
    private fun formatCharacterStyles(
        editable: Editable,
        start: Int,
        end: Int,
        images: List<MailSendInlineImage>,
    ): String {
        val out = StringBuilder()
        var index = start
        while (index < end) {
            val image = images.firstOrNull { candidate ->
                editable.toString().startsWith(candidate.token, index)
            }
            if (image != null) {
                out.append(image.token)
                index += image.token.length
                continue
            }

            // Where several size or color spans cover a character, the last one getSpans returns
            // is used; the pixel size is converted back to sp and written as px.
            val textSize = editable.getSpans(index, index + 1, AbsoluteSizeSpan::class.java)
                .lastOrNull()
                ?.size
                ?.let { size -> size / resources.displayMetrics.scaledDensity }
            val color = editable.getSpans(index, index + 1, ForegroundColorSpan::class.java)
                .lastOrNull()
                ?.foregroundColor
            val isBold = editable.getSpans(index, index + 1, StyleSpan::class.java)
                .any { span -> span.style == Typeface.BOLD }
            val styles = mutableListOf<String>()
            if (textSize != null) {
                styles += "font-size:${textSize.toInt()}px"
            }
            if (color != null) {
                // Alpha is masked off, so 0xFF336699 becomes "#336699".
                styles += "color:#%06X".format(0xFFFFFF and color)
            }
            if (isBold) {
                styles += "font-weight:bold"
            }
            val styleValue = styles.joinToString(";")
            val content = escapeHtml(editable[index].toString())
            if (styleValue.isEmpty()) {
                out.append(content)
            } else {
                out.append("<span style=\"").append(styleValue).append("\">").append(content).append("</span>")
            }
            index++
        }
        return out.toString()
    }

    /**
     * Starts one thread per pending image; each decodes off the main thread, then posts back to
     * swap the matching placeholder for the bitmap. A failed load leaves the placeholder in place.
     */
    private fun loadSignatureImages(start: Int, pendingImages: List<PendingSignatureImage>) {
        pendingImages.forEach { pendingImage ->
            thread(name = "signature-image-loader") {
                val bitmap = loadSignatureBitmap(pendingImage.source) ?: return@thread
                post {
                    val editable = editableText ?: return@post
                    // Swap each placeholder span for the loaded, width-limited image.
                    editable.getSpans(start, editable.length, ImageSpan::class.java)
                        .filter { span -> span.drawable === pendingImage.placeholder }
                        .forEach { span ->
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            val spanFlags = editable.getSpanFlags(span)
                            val drawable = BitmapDrawable(resources, bitmap)
                            // Downscales only: on a 1080px-wide screen the limit is 918px, so a
                            // 1836x400 bitmap shows at 918x200 and narrower ones keep their size;
                            // coerceAtLeast(1) avoids dividing by zero and zero-sized bounds.
                            val maxWidth = resources.displayMetrics.widthPixels * 0.85f
                            val scale = minOf(1f, maxWidth / bitmap.width.coerceAtLeast(1))
                            drawable.setBounds(
                                0,
                                0,
                                (bitmap.width * scale).toInt().coerceAtLeast(1),
                                (bitmap.height * scale).toInt().coerceAtLeast(1),
                            )
                            editable.removeSpan(span)
                            editable.setSpan(
                                ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                                spanStart,
                                spanEnd,
                                spanFlags,
                            )
                        }
                    invalidate()
                }
            }
        }
    }

    /**
     * Any exception, such as bad base64, a malformed URL or a network failure, yields null.
     */
    private fun loadSignatureBitmap(source: String): Bitmap? =
        runCatching {
            // Inline base64 data URIs are decoded directly, anything else is fetched.
            val dataSeparator = source.indexOf(',')
            // The comma must follow at least one character; the prefix is lowercased, so
            // "DATA:IMAGE/PNG;BASE64" matches as well.
            if (dataSeparator > 0) {
                val metadata = source.substring(0, dataSeparator).lowercase()
                if (metadata.startsWith("data:image/") && metadata.contains(";base64")) {
                    val bytes = Base64.decode(source.substring(dataSeparator + 1), Base64.DEFAULT)
                    return@runCatching BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }

            val connection = URL(source).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doInput = true
            // Adds a bearer Authorization header from the current session when a non-blank token
            // exists; otherwise the request is sent without one.
            BusinessComponent.sessionStore.currentSession()
                ?.token
                ?.takeIf { token -> token.isNotBlank() }
                ?.let { token -> connection.setRequestProperty("Authorization", "Bearer $token") }
            // disconnect runs even if the connection or decoding throws.
            try {
                connection.connect()
                BitmapFactory.decodeStream(connection.inputStream)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()

    /**
     * "&" is replaced first so the entities added by later replacements are not escaped again:
     * "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private fun escapeHtml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

    /**
     * Clears ImageSpans sitting on any token from the rendered or new list, then attaches a fresh
     * span to every occurrence of each new token.
     */
    private fun renderImages(images: List<MailSendInlineImage>) {
        val editableText = editableText ?: return
        // Spans not starting at a known token, such as signature images, are kept.
        val activeTokens = (renderedImages + images).map { image -> image.token }.toSet()
        editableText
            .getSpans(0, editableText.length, ImageSpan::class.java)
            .filter { span ->
                val start = editableText.getSpanStart(span)
                activeTokens.any { token -> editableText.toString().startsWith(token, start) }
            }
            .forEach { span -> editableText.removeSpan(span) }

        images.forEach { image ->
            var searchStart = 0
            // Each occurrence decodes the image again through loadImageSpan; a failed load leaves
            // that token as plain text.
            while (true) {
                val start = indexOf(editableText, image.token, searchStart)
                if (start < 0) break
                loadImageSpan(image.uriString)?.let { span ->
                    editableText.setSpan(
                        span,
                        start,
                        start + image.token.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                searchStart = start + image.token.length
            }
        }
    }

    /**
     * The return null exits loadImageSpan itself because runCatching is inline; it covers both a
     * null stream and a bitmap that fails to decode.
     */
    private fun loadImageSpan(uriString: String): ImageSpan? =
        runCatching {
            val uri = Uri.parse(uriString)
            val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return null
            val drawable = BitmapDrawable(resources, bitmap)
            val maxWidth = resources.displayMetrics.widthPixels * 0.85f
            val scale = minOf(1f, maxWidth / bitmap.width.coerceAtLeast(1))
            drawable.setBounds(
                0,
                0,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
            )
            ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
        }.getOrNull()

    /**
     * Truncates: 160dp at density 2.75 gives 440px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Searches a String copy of the Editable; returns -1 when not found.
     */
    private fun indexOf(editable: Editable, value: String, startIndex: Int = 0): Int =
        editable.toString().indexOf(value, startIndex)

    /**
     * Keeps savedSelection in step with the caret so insertText and insertImages use the latest
     * position.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        savedSelection = selStart.coerceAtLeast(0)
    }

    /**
     * Consumes the key when it deletes an image and otherwise passes it on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Backspace directly after an image removes the whole image token.
        if (keyCode == KeyEvent.KEYCODE_DEL && selectionStart == selectionEnd) {
            val pos = selectionStart
            // Looks for an ImageSpan overlapping the character before the caret; at position 0 the
            // range is 0..0.
            val span = editableText.getSpans((pos - 1).coerceAtLeast(0), pos, ImageSpan::class.java).firstOrNull()
            if (span != null) {
                val spanStart = editableText.getSpanStart(span)
                val spanEnd = editableText.getSpanEnd(span)
                // This delete is not wrapped in isUpdating, so the watcher reports the new text;
                // its count is 0, so no style is applied.
                editableText.delete(spanStart, spanEnd)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
