/*
 * Creates a Material text view styled from the label settings in
 * ThreeDS2ServiceImpl.uiCustomization. These are applied once, after the superclass constructor,
 * so they override XML values. The shorter constructors pass null attributes and style 0 to the
 * full one. A single view id selects the heading font, colour and size. Every other view gets the
 * plain text values.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.textview.MaterialTextView
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl

internal class JudoTextView : MaterialTextView {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttrs: Int) : super(
        context,
        attrs,
        defStyleAttrs
    ) {
        ThreeDS2ServiceImpl.uiCustomization?.labelCustomization?.let { labelCustomization ->
            if (id == R.id.challengeInfoHeaderTextView) {
                labelCustomization.headingTextFontName?.let { font ->
                    typeface = Typeface.createFromAsset(
                        context.applicationContext.assets,
                        String.format("fonts/%s", font)
                    )
                }
                labelCustomization.headingTextColor?.let {
                    setTextColor(Color.parseColor(it))
                }
                labelCustomization.headingTextFontSize?.let {
                    // The size is taken as sp, so 20 renders as 20sp.
                    textSize = it.toFloat()
                }
            } else {
                labelCustomization.textFontName?.let { font ->
                    typeface = Typeface.createFromAsset(
                        context.applicationContext.assets,
                        String.format("fonts/%s", font)
                    )
                }
                labelCustomization.textColor?.let {
                    setTextColor(Color.parseColor(it))
                }
                labelCustomization.textFontSize?.let {
                    textSize = it.toFloat()
                }
            }
        }
    }
}
