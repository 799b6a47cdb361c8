package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan

/** Colours the whole text with a hex colour such as #FFFFFF. */
internal fun SpannableString.setTextColor(hexColor: String) {
    // parseColor throws IllegalArgumentException for an unparseable colour string.
    setSpan(ForegroundColorSpan(Color.parseColor(hexColor)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/** Sets the whole text in the font fonts/<fontName> from the app's assets. */
internal fun SpannableString.setTypeface(context: Context, fontName: String) {
    // createFromAsset throws when the font file is missing from assets.
    val typeface = Typeface.createFromAsset(context.applicationContext.assets, "fonts/$fontName")
    setSpan(TypefaceSpan(typeface), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/** Sets the whole text's size in scaled pixels. */
internal fun SpannableString.setTextSize(size: Int) {
    // The true flag reads size as density-independent pixels.
    setSpan(AbsoluteSizeSpan(size, true), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
