/*
 * Helpers for styled, clickable text: clickableSpan wraps a lambda as a ClickableSpan drawn
 * without underline, and the append extension adds text and covers exactly its range with a click,
 * a color and an absolute size span. The JvmName makes Java callers see these top-level functions
 * in InfoFragmentKt.
 */
@file:JvmName("InfoFragmentKt")

package app.alan.playground.ui.info

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

fun clickableSpan(action: () -> Unit): ClickableSpan =
    object : ClickableSpan() {
        override fun onClick(widget: View) {
            action()
        }

        override fun updateDrawState(ds: TextPaint) {
            // The superclass sets the link color and underline; clearing the underline afterwards
            // keeps the color but drops the line.
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

fun SpannableStringBuilder.append(
    context: Context,
    text: CharSequence,
    @ColorRes textColorRes: Int,
    @DimenRes textSizeRes: Int,
    clickAction: () -> Unit
) {
    // start is the length before appending, so "here" added after 27 characters gets spans over 27
    // to 31; SPAN_INCLUSIVE_EXCLUSIVE extends them to text later inserted at the start but not at
    // the end.
    val start = length
    append(text)
    setSpan(clickableSpan(clickAction), start, start + text.length, SPAN_INCLUSIVE_EXCLUSIVE)
    setSpan(
        ForegroundColorSpan(ContextCompat.getColor(context, textColorRes)),
        start,
        start + text.length,
        SPAN_INCLUSIVE_EXCLUSIVE
    )
    setSpan(
        AbsoluteSizeSpan(context.resources.getDimensionPixelSize(textSizeRes)),
        start,
        start + text.length,
        SPAN_INCLUSIVE_EXCLUSIVE
    )
}
