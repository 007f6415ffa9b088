package com.cynoro.tasks.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

/**
 * Detects link tokens in stored text — markdown `[label](url)` and bare `https://`
 * / `www.` URLs.
 */
object Links {
    data class Link(
        val start: Int,
        val end: Int,
        val label: String,
        val url: String,
    )

    // Bare URLs: scheme or www., then run until whitespace / a bracket.
    // Trailing sentence punctuation is trimmed in label/url derivation.
    private val pattern = Regex(
        pattern = """\[([^\]\n]+)]\((https?://[^\s)]+)\)|((?:https?://|www\.)[^\s<>()\[\]]+)""",
        option = RegexOption.IGNORE_CASE,
    )

    // Trailing characters that are usually sentence punctuation, not URL.
    private const val TRAILING_PUNCTUATION = ".,;:!?'\""

    /** Every link token in [text], in order. Never overlapping. */
    fun find(text: String): List<Link> = pattern.findAll(text).map { match ->
        val markdownLabel = match.groups[1]?.value
        if (markdownLabel != null) {
            // range.last is inclusive, so +1 makes end exclusive, matching substring bounds.
            Link(match.range.first, match.range.last + 1, markdownLabel, match.groups[2]!!.value)
        } else {
            val raw = match.value
                .dropLastWhile { it in TRAILING_PUNCTUATION }
            // Only the url gets a scheme; the label keeps the text as typed.
            val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
            Link(match.range.first, match.range.first + raw.length, raw, url)
        }
    }.toList()

    /** Strips markup down to readable label text. */
    fun plain(text: String): String {
        val tokens = find(text)
        if (tokens.isEmpty()) return text
        val out = StringBuilder()
        var cursor = 0
        for (l in tokens) {
            out.append(text, cursor, l.start).append(l.label)
            cursor = l.end
        }
        out.append(text, cursor, text.length)
        return out.toString()
    }

    /**
     * Renders [text] with every link styled inline as an underlined
     * `LinkAnnotation.Url` in [linkColor].
     */
    fun annotate(text: String, linkColor: Color): AnnotatedString {
        val styles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        return buildAnnotatedString {
            var cursor = 0
            for (l in find(text)) {
                append(text.substring(cursor, l.start))
                withLink(LinkAnnotation.Url(l.url, styles)) { append(l.label) }
                cursor = l.end
            }
            // Tail after the last link, or the whole text when none.
            append(text.substring(cursor))
        }
    }
}
