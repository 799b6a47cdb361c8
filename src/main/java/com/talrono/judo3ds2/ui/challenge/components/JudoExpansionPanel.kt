/*
 * A collapsible panel that inflates a title row, a plus/minus icon and a description. Tapping the
 * title shows or hides the description, swaps the icon and records the state in isExpanded. All
 * three constructors inflate the same layout and attach the same listener. setText fills in both
 * texts. expandIfNeeded opens the panel by simulating a tap on the title, so the icon and the flag
 * are updated by the same path.
 */
package com.talrono.judo3ds2.ui.challenge.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talrono.judo3ds2.R

class JudoExpansionPanel : ConstraintLayout {

    /**
     * Starts false and changes only inside the title click listener. expandIfNeeded reads it so it
     * does not click an open panel closed.
     */
    private var isExpanded: Boolean = false

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.judo_expansion_panel, this, true)

        findViewById<ConstraintLayout>(R.id.titleContainer).setOnClickListener {
            // The description's visibility, not isExpanded, decides the direction. GONE opens the
            // panel, and VISIBLE or INVISIBLE closes it.
            if (findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility == View.GONE) {
                findViewById<ImageView>(R.id.expansionPanelIcon).setImageResource(R.drawable.ic_minus)
                findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility =
                    View.VISIBLE
                isExpanded = true
            } else {
                findViewById<ImageView>(R.id.expansionPanelIcon).setImageResource(R.drawable.ic_plus)
                findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility = View.GONE
                isExpanded = false
            }
        }

    }

    /**
     * This constructor inflates the layout and attaches the listener exactly like the one above,
     * so the two must stay in step.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.judo_expansion_panel, this, true)

        findViewById<ConstraintLayout>(R.id.titleContainer).setOnClickListener {
            if (findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility == View.GONE) {
                findViewById<ImageView>(R.id.expansionPanelIcon).setImageResource(R.drawable.ic_minus)
                findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility =
                    View.VISIBLE
                isExpanded = true
            } else {
                findViewById<ImageView>(R.id.expansionPanelIcon).setImageResource(R.drawable.ic_plus)
                findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility = View.GONE
                isExpanded = false
            }
        }
    }

    /**
     * Explicit defStyle path, and it repeats the same inflation and the same toggle listener.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        LayoutInflater.from(context).inflate(R.layout.judo_expansion_panel, this, true)

        findViewById<ConstraintLayout>(R.id.titleContainer).setOnClickListener {
            if (findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility == View.GONE) {
                findViewById<ImageView>(R.id.expansionPanelIcon).setImageResource(R.drawable.ic_minus)
                findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility =
                    View.VISIBLE
                isExpanded = true
            } else {
                findViewById<ImageView>(R.id.expansionPanelIcon).setImageResource(R.drawable.ic_plus)
                findViewById<JudoTextView>(R.id.expansionPanelDescription).visibility = View.GONE
                isExpanded = false
            }
        }
    }

    fun setText(title: String?, description: String?) {
        // A null title or description shows empty text in that view.
        findViewById<JudoTextView>(R.id.expansionPanelTitle).text = title
        findViewById<JudoTextView>(R.id.expansionPanelDescription).text = description
    }

    fun expandIfNeeded() {
        if (!isExpanded) {
            // performClick runs the listener that every constructor attaches, so one call moves a
            // collapsed panel to expanded with the minus icon. The safe call skips the call if
            // titleContainer is not found.
            findViewById<ConstraintLayout>(R.id.titleContainer)?.performClick()
        }
    }
}
