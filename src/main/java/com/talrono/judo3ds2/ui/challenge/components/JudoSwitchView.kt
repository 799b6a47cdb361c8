/*
 * Inflates the judo_switch_view layout into this frame and makes the whole row toggle the
 * JudoSwitch it holds. The shorter constructors pass null attributes and style 0 to the full one.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.talrono.judo3ds2.R

internal class JudoSwitchView : FrameLayout {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttrs: Int) : super(
        context,
        attrs,
        defStyleAttrs
    ) {
        // With attachToRoot set to true, the inflated children are added straight into this
        // FrameLayout.
        LayoutInflater.from(context).inflate(
            R.layout.judo_switch_view,
            this,
            true
        )

        // Tapping anywhere on the row toggles the switch
        setOnClickListener {
            findViewById<JudoSwitch>(R.id.whitelistingSwitch).toggle()
        }
    }
}
