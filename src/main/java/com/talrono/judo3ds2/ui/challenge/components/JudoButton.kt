/*
 * Styles a Material button from the global UI customization held by ThreeDS2ServiceImpl, and the
 * view's own id picks which button customization applies. The id is read in init, so it only works
 * when the id is already set during construction, as happens when the button is inflated from a
 * layout. Any other id, a null customization or a null field leaves the default look.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.customization.ButtonCustomization
import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl

/**
 * Custom button that inherits UI customization.
 */
class JudoButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

    init {
        var customization: ButtonCustomization? = null

        // The three known ids map to a button type, and any other id gives null, so styling is
        // skipped.
        val buttonType = when (id) {
            R.id.submitAuthenticationButton -> UiCustomization.ButtonType.SUBMIT
            R.id.resendInformationButton -> UiCustomization.ButtonType.RESEND
            R.id.continueOobButton -> UiCustomization.ButtonType.CONTINUE
            else -> null
        }

        if (buttonType != null) {
            customization = ThreeDS2ServiceImpl.uiCustomization?.getButtonCustomization(
                buttonType
            )

            if (customization != null) {
                customization.textFontName?.let {
                    typeface =
                        Typeface.createFromAsset(context.applicationContext.assets, "fonts/$it")
                }
                // Colors are strings parsed by Color.parseColor, for example "#FF0000", and a
                // malformed value throws IllegalArgumentException.
                customization.textColor?.let { setTextColor(Color.parseColor(it)) }
                customization.textFontSize?.let { textSize = it.toFloat() }
                customization.backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
                customization.cornerRadius?.let { cornerRadius = it }
            }
        }
    }
}
