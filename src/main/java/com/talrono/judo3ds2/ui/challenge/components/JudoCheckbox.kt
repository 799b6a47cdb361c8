/*
 * Gives a Material checkbox the same font, text color and text size as the global label
 * customization. Each of the three constructors calls super and then repeats the same steps. When
 * the customization is null nothing changes, and when one of its fields is null only that
 * attribute keeps its default.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.checkbox.MaterialCheckBox
import com.talrono.judo3ds2.customization.LabelCustomization
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl

/**
 * Custom checkbox that inherits UI customization.
 */
class JudoCheckbox : MaterialCheckBox {

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val customization: LabelCustomization? =
            ThreeDS2ServiceImpl.uiCustomization?.labelCustomization

        if (customization != null) {
            // The font name is a file under the app's assets/fonts folder, so a name "x.ttf" loads
            // "fonts/x.ttf".
            customization.textFontName?.let {
                typeface =
                    Typeface.createFromAsset(context.applicationContext.assets, "fonts/$it")
            }
            customization.textColor?.let { setTextColor(Color.parseColor(it)) }
            // The textSize setter takes scaled pixels, so a value of 14 becomes 14sp.
            customization.textFontSize?.let { textSize = it.toFloat() }
        }
    }

    /**
     * This constructor applies the same steps as the one above, so a change to the styling must be
     * made in all three.
     */
    constructor(context: Context) : super(context) {
        val customization: LabelCustomization? =
            ThreeDS2ServiceImpl.uiCustomization?.labelCustomization

        if (customization != null) {
            customization.textFontName?.let {
                typeface =
                    Typeface.createFromAsset(context.applicationContext.assets, "fonts/$it")
            }
            customization.textColor?.let { setTextColor(Color.parseColor(it)) }
            customization.textFontSize?.let { textSize = it.toFloat() }
        }
    }

    /**
     * Explicit defStyleAttr path, used when a caller passes a style attribute, and it ends with
     * the same customization as the other constructors.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val customization: LabelCustomization? =
            ThreeDS2ServiceImpl.uiCustomization?.labelCustomization

        if (customization != null) {
            customization.textFontName?.let {
                typeface =
                    Typeface.createFromAsset(context.applicationContext.assets, "fonts/$it")
            }
            customization.textColor?.let { setTextColor(Color.parseColor(it)) }
            customization.textFontSize?.let { textSize = it.toFloat() }
        }
    }
}
