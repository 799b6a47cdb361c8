/*
 * Serves as the shared base for challenge screens: it shows the fields of a challenge response and
 * hands the user's answer back to the host activity. onAttach must run first and requires the host
 * to implement ChallengeCallback; onViewCreated then reads the required CRes and ChallengeExtra
 * arguments and builds a BaseChallengePresenter, which calls populateViews straight away. Later,
 * the presenter's submitChallengeRequest and submitError come back through submit and submitError.
 * Those two forward to the stored listener, and submit also reads the whitelisting switch.
 */
package com.talrono.judo3ds2.ui.challenge.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.talrono.judo3ds2.NO_INDICATOR
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.YES_INDICATOR
import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.talrono.judo3ds2.model.CompletionIndicator
import com.talrono.judo3ds2.ui.challenge.ChallengeCallback
import com.talrono.judo3ds2.ui.challenge.components.JudoButton
import com.talrono.judo3ds2.ui.challenge.components.JudoExpansionPanel
import com.talrono.judo3ds2.ui.challenge.components.JudoSwitch
import com.talrono.judo3ds2.ui.challenge.components.JudoSwitchView
import com.talrono.judo3ds2.ui.challenge.components.JudoTextView
import com.talrono.judo3ds2.ui.challenge.model.ChallengeData
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra

/**
 * The base Fragment class for Challenge Views to use.
 */
internal abstract class BaseChallengeFragment : Fragment(), BaseChallengeView {

    /** A data holder for [ChallengeExtra] data */
    lateinit var challengeExtra: ChallengeExtra

    /** Presenter for this Fragment to process the challenge submission logic */
    lateinit var presenter: BaseChallengePresenter

    /** Holds the [CRes] data instance */
    lateinit var cRes: CRes

    /** Callback to notify the host of a submission or an error */
    private lateinit var listener: ChallengeCallback

    /**
     * @see [Fragment.onAttach]
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The listener is lateinit and is set only here, so submit or submitError before
        // attachment would fail on the uninitialised property.
        if (context is ChallengeCallback) {
            listener = context
        } else {
            // This fails fast, so the fragment can only be hosted by a context that implements
            // ChallengeCallback.
            throw ClassCastException("$context must implement ChallengeCallback.")
        }
    }

    /**
     * @see [Fragment.onViewCreated]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both arguments are required: a missing arguments bundle or a missing key throws
        // SDKRuntimeException before any presenter exists.
        cRes = arguments?.getParcelable("CRES_KEY")
            ?: throw SDKRuntimeException("CRes cannot be null")
        challengeExtra = arguments?.getParcelable("CHALLENGE_EXTRA_KEY")
            ?: throw SDKRuntimeException("ChallengeExtra cannot be null")

        presenter = BaseChallengePresenter(this)
        // The presenter calls populateViews synchronously, so requireView inside it already has
        // the inflated hierarchy.
        presenter.onViewCreated(cRes)
    }

    /**
     * This method uses Glide library to load the bitmap into the ImageView.
     *
     * @see [BaseChallengeView.populateViews]
     */
    override fun populateViews(cRes: CRes) {
        // One RequestManager, tied to this fragment, serves both image loads.
        val manager: RequestManager = Glide.with(this)

        manager
            .load(cRes.issuerImage?.extraHigh)
            .into(requireView().findViewById<ImageView>(R.id.issuerImageView))

        manager
            .load(cRes.psImage?.extraHigh)
            .into(requireView().findViewById<ImageView>(R.id.psImageView))

        // Each optional section is touched only when its text is non-null and non-empty; otherwise
        // the view keeps whatever visibility and text the layout gave it.
        if (!cRes.challengeInfoHeader.isNullOrEmpty()) {
            requireView().findViewById<JudoTextView>(R.id.challengeInfoHeaderTextView).visibility =
                View.VISIBLE
            requireView().findViewById<JudoTextView>(R.id.challengeInfoHeaderTextView).text =
                cRes.challengeInfoHeader
        }

        if (!cRes.challengeInfoText.isNullOrEmpty()) {
            requireView().findViewById<JudoTextView>(R.id.challengeInfoTextView).visibility =
                View.VISIBLE
            requireView().findViewById<JudoTextView>(R.id.challengeInfoTextView).text =
                cRes.challengeInfoText
        }

        if (!cRes.challengeInfoLabel.isNullOrEmpty()) {
            requireView().findViewById<JudoTextView>(R.id.challengeInfoLabelTextView).visibility =
                View.VISIBLE
            requireView().findViewById<JudoTextView>(R.id.challengeInfoLabelTextView).text =
                cRes.challengeInfoLabel
        }

        if (!cRes.submitAuthenticationLabel.isNullOrEmpty()) {
            requireView().findViewById<JudoButton>(R.id.submitAuthenticationButton).visibility =
                View.VISIBLE
            requireView().findViewById<JudoButton>(R.id.submitAuthenticationButton).text =
                cRes.submitAuthenticationLabel
        }

        if (!cRes.whyInfoLabel.isNullOrEmpty()) {
            requireView().findViewById<JudoExpansionPanel>(R.id.whyInfoExpansionPanel).visibility =
                View.VISIBLE
            // The panel is revealed on its label alone, so the body text passed alongside may
            // still be null.
            requireView().findViewById<JudoExpansionPanel>(R.id.whyInfoExpansionPanel).setText(
                cRes.whyInfoLabel,
                cRes.whyInfoText,
            )
        }

        if (!cRes.expandInfoLabel.isNullOrEmpty()) {
            requireView().findViewById<JudoExpansionPanel>(R.id.expandInfoExpansionPanel).visibility =
                View.VISIBLE
            requireView().findViewById<JudoExpansionPanel>(R.id.expandInfoExpansionPanel).setText(
                cRes.expandInfoLabel,
                cRes.expandInfoText,
            )
        }

        // The whitelisting text decides two things: whether the switch container is shown and, in
        // submit, whether the switch is read at all.
        if (!cRes.whitelistingInfoText.isNullOrEmpty()) {
            requireView().findViewById<JudoSwitchView>(R.id.whitelistingSwitchView).visibility =
                View.VISIBLE
            requireView().findViewById<JudoTextView>(R.id.whitelistingInformationText).text =
                cRes.whitelistingInfoText
        }

        // Only an exact match with COMPLETE's value shows the indicator; any other value,
        // including null, leaves the image untouched.
        if (cRes.challengeInfoTextIndicator == CompletionIndicator.COMPLETE.value) {
            requireView().findViewById<ImageView>(R.id.challengeInfoTextIndicatorImageView).visibility =
                View.VISIBLE
        }
    }

    /**
     * @see [BaseChallengeView.submit]
     */
    override fun submit(
        challengeDataEntry: String?,
        isHtmlChallenge: Boolean,
        oobContinue: Boolean?,
    ) {
        // The condition matches the one in populateViews, so the switch is read only when it was
        // made visible. For example, with whitelisting text present and the switch checked, the
        // result is YES_INDICATOR. With the text empty, the result is null whatever the switch
        // state.
        val whitelistingData =
            when {
                !cRes.whitelistingInfoText.isNullOrEmpty() ->
                    if (requireView().findViewById<JudoSwitch>(R.id.whitelistingSwitch).isChecked) {
                        YES_INDICATOR
                    } else {
                        NO_INDICATOR
                    }
                else -> null
            }

        // The entry text and flags pass through unchanged from the presenter's call; only the
        // whitelisting value is worked out here.
        listener.onSubmit(
            ChallengeData(
                challengeDataEntry,
                whitelistingData,
                isHtmlChallenge,
                oobContinue,
            ),
        )
    }

    /**
     * @see [BaseChallengeView.submitError]
     */
    override fun submitError(exception: Exception) {
        // The exception goes to the host as-is, with no wrapping or logging.
        listener.onSubmitError(exception)
    }
}
