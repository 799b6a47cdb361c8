/*
 * Inflates the native layout. In populateViews it shows the widgets for the CRes's acsUiType, then
 * wires submit, OOB continue and resend. Select choices are built as radio buttons or checkboxes
 * inside one RadioGroup. They are remembered with their keys in choices, which entry reads back
 * when submit is pressed. Submissions go to the base fragment's presenter; resend goes straight to
 * the host ChallengeActivity.
 */
package com.talrono.judo3ds2.ui.challenge.nativeui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.api.model.AcsUiType
import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.ui.challenge.ChallengeActivity
import com.talrono.judo3ds2.ui.challenge.base.BaseChallengeFragment
import com.talrono.judo3ds2.ui.challenge.components.JudoButton
import com.talrono.judo3ds2.ui.challenge.components.JudoCheckbox
import com.talrono.judo3ds2.ui.challenge.components.JudoRadioButton

/**
 * The native challenge screens: a text entry (TEXT), a radio button (SINGLE_SELECT) or a checkbox
 * (MULTI_SELECT) for each challengeSelectInfo entry, or a continue button (OOB).
 */
internal class NativeChallengeFragment : BaseChallengeFragment() {

    /**
     * Each select key paired with its button, in challengeSelectInfo order; entry joins keys in
     * this order.
     */
    private val choices = mutableListOf<Pair<String, CompoundButton>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.native_challenge_fragment, container, false)

    override fun populateViews(cRes: CRes) {
        super.populateViews(cRes)
        val view = requireView()
        // An acsUiType matching no branch shows no entry widget, yet the submit button below is
        // still wired.
        when (cRes.acsUiType) {
            AcsUiType.TEXT.value -> view.findViewById<EditText>(R.id.challengeTextEntry).visibility = View.VISIBLE
            AcsUiType.SINGLE_SELECT.value, AcsUiType.MULTI_SELECT.value -> addChoices(cRes)
            AcsUiType.OOB.value -> view.findViewById<JudoButton>(R.id.continueOobButton).apply {
                visibility = View.VISIBLE
                text = cRes.oobContinueLabel
                // OOB continue sends no entry, only the continue flag.
                setOnClickListener { presenter.submitChallengeRequest(null, oobContinue = true) }
            }
        }
        view.findViewById<JudoButton>(R.id.submitAuthenticationButton).setOnClickListener {
            // The entry is read when the button is clicked, not when the screen is built.
            presenter.submitChallengeRequest(entry(cRes))
        }
        // Resend appears only when the ACS sent a non-empty label.
        if (!cRes.resendInformationLabel.isNullOrEmpty()) {
            view.findViewById<JudoButton>(R.id.resendInformationButton).apply {
                visibility = View.VISIBLE
                text = cRes.resendInformationLabel
                // The cast requires ChallengeActivity as host; any other host throws
                // ClassCastException.
                setOnClickListener { (requireActivity() as ChallengeActivity).resend() }
            }
        }
    }

    private fun addChoices(cRes: CRes) {
        val group = requireView().findViewById<RadioGroup>(R.id.challengeSelectGroup)
        group.visibility = View.VISIBLE
        // Each map in challengeSelectInfo may hold several entries; all are flattened in order,
        // and a null list adds no choices.
        cRes.challengeSelectInfo.orEmpty().flatMap { it.entries }.forEach { (key, label) ->
            val choice = if (cRes.acsUiType == AcsUiType.SINGLE_SELECT.value) {
                JudoRadioButton(requireContext())
            } else {
                JudoCheckbox(requireContext())
            }
            // A generated id lets the RadioGroup track which radio button is checked.
            choice.id = View.generateViewId()
            choice.text = label
            group.addView(choice)
            choices.add(key to choice)
        }
    }

    /** The typed code, or the keys of the chosen entries separated by commas. */
    private fun entry(cRes: CRes): String? = when (cRes.acsUiType) {
        // For any type but TEXT, the entry is the checked keys joined by commas. With keys a, b, c
        // and a and c checked it is a,c; with none checked it is an empty string.
        AcsUiType.TEXT.value -> requireView().findViewById<EditText>(R.id.challengeTextEntry).text.toString()
        else -> choices.filter { it.second.isChecked }.joinToString(",") { it.first }
    }
}
