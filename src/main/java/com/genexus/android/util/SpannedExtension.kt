/*
 * Reads string resources as HTML-styled text and converts such styled text into a Compose
 * AnnotatedString. Both resource helpers go through toHtmlSpan. toAnnotatedString then carries
 * over only the styles Compose can express directly.
 */
package com.genexus.android.util

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

fun Context.getHtmlSpannedString(
    @StringRes id: Int
): Spanned {
    val text = getString(id)
    return text.toHtmlSpan()
}

/**
 * Format arguments are inserted before HTML parsing, so any markup inside an argument is parsed as
 * well.
 */
fun Context.getHtmlSpannedString(
    @StringRes id: Int, vararg formatArgs: Any
): Spanned {
    val text = getString(id, *formatArgs)
    return text.toHtmlSpan()
}

/**
 * Both branches parse in legacy mode; the single-argument form is the older equivalent for devices
 * below API 24.
 */
fun String.toHtmlSpan(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}

/**
 * The plain text is copied first, and each span is then re-applied at the same offsets. For
 * example, "<b>Hi</b> there" becomes "Hi there" with bold on 0..2.
 */
fun Spanned.toAnnotatedString(): AnnotatedString = buildAnnotatedString {
    append(this@toAnnotatedString.toString())
    // Asking for Any returns every span over the whole text, whatever its type.
    getSpans(0, length, Any::class.java).forEach { span ->
        val start = getSpanStart(span)
        val end = getSpanEnd(span)
        // Only bold, italic, underline and foreground colour are kept. Any other span, and a
        // StyleSpan with normal style, adds nothing.
        when (span) {
            is StyleSpan -> when (span.style) {
                Typeface.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                Typeface.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                Typeface.BOLD_ITALIC -> addStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                        fontStyle = FontStyle.Italic
                    ), start, end
                )
            }

            is UnderlineSpan -> addStyle(
                SpanStyle(textDecoration = TextDecoration.Underline),
                start,
                end
            )

            is ForegroundColorSpan -> addStyle(
                SpanStyle(color = Color(span.foregroundColor)), start, end
            )
        }
    }
}
