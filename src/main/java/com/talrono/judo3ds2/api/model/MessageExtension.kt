package com.talrono.judo3ds2.api.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talrono.judo3ds2.validateMessageExtensionCriticality
import com.talrono.judo3ds2.validateStringLength

/**
 * Message extension carrying additional data.
 *
 * @param name Name identifying the specific extension.
 * @param id ID of the extension.
 * @param criticalityIndicator Whether the receiving system must be able to process the data.
 * @param data Other data.
 */
data class MessageExtension(
    val name: String?,
    val id: String?,
    val criticalityIndicator: Boolean?,
    val data: JsonObject?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        // Presence flag followed by the value; a single 0 means null
        if (criticalityIndicator != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (criticalityIndicator) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // JsonObject is neither Parcelable nor Serializable, so data travels as its JSON text
        parcel.writeString(data?.toString())
    }

    override fun describeContents() = 0

    fun validate() {
        validateStringLength(name, 64, "name")
        validateStringLength(id, 64, "id")
        // Checks the text form, so null becomes "null" (4 characters), true is 4 and false is 5,
        // all within the limit.
        validateStringLength("$criticalityIndicator", 5, "criticalityIndicator")
        // A null data also becomes "null" here and passes.
        validateStringLength("$data", 8070, "data")

        validateMessageExtensionCriticality(name, criticalityIndicator)
    }

    class Creator : Parcelable.Creator<MessageExtension> {
        /**
         * Reads must follow the exact order writeToParcel uses: name, id, presence flag plus
         * value, then data. Reordering either side shifts every later field.
         */
        override fun createFromParcel(input: Parcel) =
            MessageExtension(
                input.readString(),
                input.readString(),
                if (input.readInt() != 0) input.readInt() != 0 else null,
                input.readString()?.let { JsonParser.parseString(it).asJsonObject }
            )

        override fun newArray(size: Int) = arrayOfNulls<MessageExtension?>(size)
    }

    companion object {
        /**
         * Android looks up CREATOR as a static field, so it must be exposed as one.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MessageExtension> = Creator()
    }
}
