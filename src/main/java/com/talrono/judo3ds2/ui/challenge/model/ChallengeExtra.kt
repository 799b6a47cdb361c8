package com.talrono.judo3ds2.ui.challenge.model

import android.os.Parcelable
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import kotlinx.android.parcel.Parcelize

/**
 * What ChallengeActivity needs to run one challenge; challengeTimeOut is in minutes.
 */
@Parcelize
data class ChallengeExtra(
    val challengeParameters: ChallengeParameters,
    val messageVersion: String,
    val sdkTransactionId: String,
    val challengeTimeOut: Int
) : Parcelable
