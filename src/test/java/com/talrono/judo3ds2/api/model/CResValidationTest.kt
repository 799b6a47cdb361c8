/*
 * Checks CRes.validate against a ChallengeExtra that carries the expected transaction ids and
 * message version. Each broken field makes validate throw a ProtocolErrorException whose errorCode
 * names the rule. It also checks that a MessageExtension holding JSON data comes back equal after
 * a round trip through a Parcel.
 */
package com.talrono.judo3ds2.api.model

import android.os.Parcel
import com.google.gson.JsonObject
import com.talrono.judo3ds2.exception.ProtocolErrorException
import com.talrono.judo3ds2.exception.ValidationException
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CResValidationTest {

    private val acsTransID = "8a880dc0-d2d2-4067-bcb1-b08d1690b26e"
    private val serverTransID = "9a880dc0-d2d2-4067-bcb1-b08d1690b26e"
    private val sdkTransID = "7a880dc0-d2d2-4067-bcb1-b08d1690b26e"
    /**
     * Holds the server and ACS transaction ids, message version "2.2.0" and the SDK transaction id
     * that each response is checked against.
     */
    private val extra = ChallengeExtra(ChallengeParameters(serverTransID, acsTransID), "2.2.0", sdkTransID, 5)

    /**
     * The defaults give a response that passes validation, so each named argument breaks one rule
     * at a time.
     */
    private fun cRes(
        completion: String = "N",
        uiType: String? = "01",
        messageType: String = "CRes",
        messageVersion: String = "2.2.0",
        acsTransID: String = this.acsTransID,
        transStatus: String = "Y",
        infoText: String? = "Enter the code",
        resendLabel: String? = null
    ) = CRes(
        serverTransID, acsTransID, messageType, messageVersion, uiType, completion, sdkTransID, "000", null,
        null, null, "Header", infoText, null, null, "Label", "Submit", resendLabel, null, null, null, null,
        null, transStatus, null, "", null, "Continue", null, null
    )

    /**
     * Fails if the block does not throw; otherwise returns the thrown exception's errorCode.
     */
    private fun code(block: () -> Unit) = assertThrows(ProtocolErrorException::class.java, block).errorCode

    @Test
    fun validCResPass() {
        cRes().validate(extra)
        // A final response (completion "Y") passes without a uiType.
        cRes(completion = "Y", uiType = null).validate(extra)
        // OOB before 2.2 may leave challengeInfoText out
        cRes(uiType = "04", messageVersion = "2.1.0", infoText = null)
            .validate(extra.copy(messageVersion = "2.1.0"))
    }

    @Test
    fun eachRuleReportsItsCode() {
        // An empty required field gives 201, and a value in the wrong format or outside the
        // allowed set gives 203.
        assertEquals("201", code { cRes(completion = "").validate(extra) })
        assertEquals("203", code { cRes(completion = "X").validate(extra) })
        assertEquals("203", code { cRes(acsTransID = "not-a-uuid").validate(extra) })
        // A well-formed UUID that differs from the expected ACS id gives 301 rather than 203.
        assertEquals("301", code { cRes(acsTransID = serverTransID).validate(extra) })
        assertEquals("101", code { cRes(messageType = "CReq").validate(extra) })
        // The wrong message type raises a ProtocolErrorException that is not a
        // ValidationException.
        assertFalse(assertThrows(ProtocolErrorException::class.java) { cRes(messageType = "CReq").validate(extra) } is ValidationException)
        // A response version of 2.1.0 checked against an extra of 2.2.0 is rejected with 203.
        assertEquals("203", code { cRes(messageVersion = "2.1.0").validate(extra) })
        assertEquals("203", code { cRes(uiType = "07").validate(extra) })
        assertEquals("201", code { cRes(uiType = "").validate(extra) })
        assertEquals("203", code { cRes(uiType = "XX").validate(extra) })
        assertEquals("201", code { cRes(infoText = null).validate(extra) })
        assertEquals("203", code { cRes(resendLabel = "").validate(extra) })
        // uiType "02" and "05" combined with the default fields are reported as 201, a required
        // field missing for those types.
        assertEquals("201", code { cRes(uiType = "02").validate(extra) })
        assertEquals("201", code { cRes(uiType = "05").validate(extra) })
        // When completion is "Y", a transStatus longer than one character is rejected with 203.
        assertEquals("203", code { cRes(completion = "Y", transStatus = "YY").validate(extra) })
    }

    @Test
    fun messageExtensionWithDataSurvivesAParcel() {
        val extension = MessageExtension("ext", "id-1", false, JsonObject().apply { addProperty("k", "v") })
        val parcel = Parcel.obtain()
        extension.writeToParcel(parcel, 0)
        // The position is reset so createFromParcel reads from the start of what was just written.
        parcel.setDataPosition(0)
        assertEquals(extension, MessageExtension.CREATOR.createFromParcel(parcel))
    }
}
