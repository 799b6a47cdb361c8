/*
 * Carries three optional image strings by size and implements Parcelable so the object can travel
 * through an Android Parcel.
 */
package com.talrono.judo3ds2.api.model

import android.os.Parcel
import android.os.Parcelable

data class AcsImage
internal constructor(val high: String?, val extraHigh: String?, val medium: String?) : Parcelable {

  override fun describeContents() = 0
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(high)
    parcel.writeString(extraHigh)
    parcel.writeString(medium)
  }

  class Creator : Parcelable.Creator<AcsImage> {
    /**
     * Reads in the order writeToParcel writes (high, extraHigh, medium); changing either order
     * silently swaps fields.
     */
    override fun createFromParcel(parcel: Parcel) =
      AcsImage(parcel.readString(), parcel.readString(), parcel.readString())

    override fun newArray(size: Int) = arrayOfNulls<AcsImage>(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<AcsImage> = Creator()
  }
}
