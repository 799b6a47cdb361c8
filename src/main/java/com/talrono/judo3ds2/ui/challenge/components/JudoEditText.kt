/*
 * Styles an edit text from the global text-box customization. A rectangle GradientDrawable
 * replaces the background only when a corner radius or a border width is given. After that, font,
 * text color and text size are applied to the text.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.talrono.judo3ds2.customization.TextBoxCustomization
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl

/**
 * Custom EditText that inherits UI customization.
 */
class JudoEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        val customization: TextBoxCustomization? =
            ThreeDS2ServiceImpl.uiCustomization?.textBoxCustomization
        // Both the radius step and the border step change this one shape, so when both are set
        // there is still one background with rounded corners and a stroke.
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE

        if (customization != null) {
            customization.cornerRadius?.let {
                shape.cornerRadius = it.toFloat()
                background = shape
            }

            customization.borderWidth?.let {
                // The border color falls back to black when it is missing. For example,
                // borderWidth 2 with no color gives a 2-pixel black stroke.
                shape.setStroke(it, customization.borderColor?.let {
                    Color.parseColor(it)
                } ?: Color.BLACK)
                background = shape
            }

            customization.textFontName?.let {
                typeface =
                    Typeface.createFromAsset(context.applicationContext.assets, "fonts/$it")
            }
            customization.textColor?.let { setTextColor(Color.parseColor(it)) }
            customization.textFontSize?.let { textSize = it.toFloat() }
        }
    }
}
