package com.talrono.judo3ds2.customization

import com.talrono.judo3ds2.requireNotNullOrEmpty
import com.talrono.judo3ds2.validateHexColorCode

/**
 * Customization parameters for CReq/RReq screens.
 * @property headerText Text to display in the toolbar header.
 * @property buttonText Text of the toolbar button.
 * @property backgroundColor Hex string of the toolbar's background color (e.g. #FFFFFF).
 */
class ToolbarCustomization : Customization(), Cloneable {

    public var backgroundColor: String? = null
        set(value) {
            field = validateHexColorCode(value)
        }

    /**
     * Both text fields pass their own property name to requireNotNullOrEmpty, so a blank header or
     * button text names the failing field.
     */
    public var headerText: String? = null
        set(value) {
            field = requireNotNullOrEmpty(value, ::headerText.name)
        }

    public var buttonText: String? = null
        set(value) {
            field = requireNotNullOrEmpty(value, ::buttonText.name)
        }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ToolbarCustomization {
        // The copied toolbar settings share immutable String values with the source object.
        return super.clone() as ToolbarCustomization
    }
}
