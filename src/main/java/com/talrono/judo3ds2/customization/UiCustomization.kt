/*
 * Holds label, text box and toolbar customizations directly, and button customizations in a map
 * keyed by ButtonType with one entry per type.
 */
package com.talrono.judo3ds2.customization

import com.talrono.judo3ds2.requireNotNull

/**
 * The customizations of the challenge screens.
 */
class UiCustomization {

    enum class ButtonType {
        SUBMIT,
        CONTINUE,
        NEXT,
        CANCEL,
        RESEND
    }

    private val buttonCustomizations = mutableMapOf<ButtonType, ButtonCustomization>()

    var labelCustomization: LabelCustomization? = null
    var textBoxCustomization: TextBoxCustomization? = null
    var toolbarCustomization: ToolbarCustomization? = null

    /**
     * Both arguments go through requireNotNull before the map is written, and setting the same
     * type again replaces the earlier entry.
     */
    fun setButtonCustomization(buttonCustomization: ButtonCustomization?, buttonType: ButtonType?) {
        buttonCustomizations[requireNotNull(buttonType, "buttonType")] =
            requireNotNull(buttonCustomization, "buttonCustomization")
    }

    /**
     * Returns null for a type that was never set.
     */
    fun getButtonCustomization(buttonType: ButtonType): ButtonCustomization? = buttonCustomizations[buttonType]
}
