package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.appbar.MaterialToolbar
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl

/**
 * A toolbar with a horizontally centred title, styled from the toolbar customization.
 */
class JudoToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    MaterialToolbar(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.judo_toolbar, this)
        styleToolbar()
    }

    /**
     * The title is positioned after the toolbar's own layout so that this placement replaces the
     * one the toolbar gave it; it runs on every layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        centerTitleView()
    }

    /**
     * Lays the title out centred in the whole toolbar.
     *
     * Visible children whose right edge lies left of the middle form the 'LEFT SIDE BLOCK' (ie. nav icon, logo),
     * visible children whose left edge lies right of the middle form the 'RIGHT SIDE BLOCK' (ie. close btn).
     * The title itself is ignored in this calculation. If the centred title overlaps either block,
     * it is shrunk by the overlap on both sides so that it stays centred.
     */
    private fun centerTitleView() {
        val titleView = findViewById<TextView>(R.id.challengeTitle)
        val titleBoundLimits = calculateTitleBoundLimits(titleView)
        layoutTitleCenteredHorizontally(
            titleView, titleBoundLimits
        )
    }

    private fun calculateTitleBoundLimits(titleTextView: TextView): Pair<Int, Int> {
        val parentWidth = measuredWidth
        val halfParentWidth = parentWidth / 2

        // With no child on a side, the title may reach the padding edge on that side.
        var leftSideBlockRightBound = paddingLeft // Default
        var rightSideBlockLeftBound = parentWidth - paddingRight // Default

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // GONE children take no space and are skipped, but INVISIBLE ones still block the
            // title.
            if (child.visibility == View.GONE) continue

            when {
                child == titleTextView -> continue
                // A child that straddles the middle counts for neither block, so the title is
                // never shrunk on its account.
                child.right < halfParentWidth && child.right > leftSideBlockRightBound -> {
                    leftSideBlockRightBound = child.right
                }
                child.left > halfParentWidth && child.left < rightSideBlockLeftBound -> {
                    rightSideBlockLeftBound = child.left
                }
            }
        }

        return Pair(leftSideBlockRightBound, rightSideBlockLeftBound)
    }

    private fun layoutTitleCenteredHorizontally(
        titleView: View,
        boundLimits: Pair<Int, Int>
    ) {
        val parentWidth = measuredWidth
        val titleMeasuredWidth = titleView.measuredWidth

        // Example: toolbar 1000 and title 400 give 300..700; a left block ending at 350 gives a
        // shift of 50 and 350..650.
        var titleCenterLeft = parentWidth / 2 - titleMeasuredWidth / 2
        var titleCenterRight = titleCenterLeft + titleMeasuredWidth

        // Shrinking the title view measured width if it collides with other blocks
        val titleCenterShift = maxOf(
            maxOf(boundLimits.first - titleCenterLeft, 0),
            maxOf(titleCenterRight - boundLimits.second, 0)
        )
        if (titleCenterShift > 0) {
            titleCenterLeft += titleCenterShift
            titleCenterRight -= titleCenterShift
            // Remeasured at exactly the shrunk width, so the title's content is fitted to the
            // narrower box before layout.
            titleView.measure(
                MeasureSpec.makeMeasureSpec(titleCenterRight - titleCenterLeft, MeasureSpec.EXACTLY),
                titleView.getMeasuredHeightAndState()
            )
        }

        // Only the horizontal bounds change; top and bottom keep what the toolbar's layout set.
        titleView.layout(
            titleCenterLeft, titleView.top, titleCenterRight, titleView.bottom
        )
    }

    private fun styleToolbar() {
        val headerText = ThreeDS2ServiceImpl.uiCustomization?.toolbarCustomization?.headerText
            ?: context.getString(R.string.secure_checkout)
        // One spannable collects every customization, and the text is set again after each step so
        // the title shows all styling applied so far.
        val headerTextSpannable = SpannableString(headerText)
        findViewById<TextView>(R.id.challengeTitle).text = headerTextSpannable

        ThreeDS2ServiceImpl.uiCustomization?.toolbarCustomization?.textColor?.let {
            headerTextSpannable.setTextColor(it)
            findViewById<TextView>(R.id.challengeTitle).text = headerTextSpannable
        }

        ThreeDS2ServiceImpl.uiCustomization?.toolbarCustomization?.textFontName?.let {
            headerTextSpannable.setTypeface(context, it)
            findViewById<TextView>(R.id.challengeTitle).text = headerTextSpannable
        }

        ThreeDS2ServiceImpl.uiCustomization?.toolbarCustomization?.textFontSize?.let {
            headerTextSpannable.setTextSize(it)
            findViewById<TextView>(R.id.challengeTitle).text = headerTextSpannable
        }

        // The toolbar must be inflated in an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        val window = (context as AppCompatActivity).window
        ThreeDS2ServiceImpl.uiCustomization?.toolbarCustomization?.backgroundColor?.let {

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // fails construction of the toolbar.
            val statusBarColor = Color.parseColor(it)
            findViewById<MaterialToolbar>(R.id.toolbar).background = ColorDrawable(statusBarColor)
            window.statusBarColor = statusBarColor
        }
            ?: run {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ResourcesCompat.getColor(resources, R.color.purpleishBlueTwo, null)
            }
    }
}
