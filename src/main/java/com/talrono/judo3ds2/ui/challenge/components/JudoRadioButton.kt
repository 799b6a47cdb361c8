/*
 * Builds a Material radio button whose label takes its font, colour and size from the label
 * settings in ThreeDS2ServiceImpl.uiCustomization, read once when the view is created. Each
 * constructor lets the superclass finish first, so its style and XML values are set, and then
 * applies the same optional settings, so those settings replace them. If uiCustomization or its
 * labelCustomization is null, the button keeps its normal Material look.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.radiobutton.MaterialRadioButton
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl

internal class JudoRadioButton : MaterialRadioButton {
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // Each setting applies only when it is non-null. A font name such as "Inter.ttf" is loaded
        // from the assets path fonts/Inter.ttf, and Typeface.createFromAsset throws if that file
        // is absent.
        ThreeDS2ServiceImpl.uiCustomization?.labelCustomization?.let { labelCustomization ->
            labelCustomization.textFontName?.let { font ->
                typeface = Typeface.createFromAsset(
                    this.context.applicationContext.assets,
                    String.format("fonts/%s", font)
                )
            }
            labelCustomization.textColor?.let {
                // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws on
                // any string it cannot read, which aborts creating the view.
                setTextColor(Color.parseColor(it))
            }
            labelCustomization.textFontSize?.let {
                // TextView treats this number as scaled pixels, so 16 becomes 16sp and follows the
                // user's font scale.
                textSize = it.toFloat()
            }
        }
    }

    constructor(context: Context) : super(context) {
        ThreeDS2ServiceImpl.uiCustomization?.labelCustomization?.let { labelCustomization ->
            labelCustomization.textFontName?.let { font ->
                typeface = Typeface.createFromAsset(
                    this.context.applicationContext.assets,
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

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttrs: Int = 0) : super(
        context,
        attrs,
        defStyleAttrs
    ) {
        ThreeDS2ServiceImpl.uiCustomization?.labelCustomization?.let { labelCustomization ->
            labelCustomization.textFontName?.let { font ->
                typeface = Typeface.createFromAsset(
                    this.context.applicationContext.assets,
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
