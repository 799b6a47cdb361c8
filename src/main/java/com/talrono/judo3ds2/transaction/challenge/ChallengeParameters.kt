/*
 * Parcelable holder for the values passed to ChallengeActivity. All fields may be null, but
 * doChallenge rejects a null threeDSServerTransactionID.
 */
package com.talrono.judo3ds2.transaction.challenge

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChallengeParameters(
    var threeDSServerTransactionID: String? = null,
    var acsTransactionID: String? = null,
    var acsRefNumber: String? = null,
    var acsSignedContent: String? = null,
    var acsThreeDSRequestorAppURL: String? = null,
    var messageVersion: String? = null
) : Parcelable
