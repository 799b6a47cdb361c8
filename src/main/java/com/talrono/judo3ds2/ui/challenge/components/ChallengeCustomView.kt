package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.talrono.judo3ds2.R

/**
 * Custom view representing a base challenge layout.
 */
class ChallengeCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    init {
        // Inflated with attachToRoot true, so the layout's views become direct children of this
        // FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.base_challenge_layout, this, true)
    }

    /**
     * Runs on every attach, so the challengeInput view is moved out of this layout and into
     * challengeInputContainer; a second attach finds it by id inside the container, takes it out of
     * its parent there and adds it again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val challengeInput: View = findViewById(R.id.challengeInput)
        (challengeInput.parent as ViewGroup).removeView(challengeInput)

        findViewById<LinearLayout>(R.id.challengeInputContainer).addView(challengeInput)
    }
}
