/*
 * Makes an l9i holding a Long parcelable: writeToParcel writes b() as one long and CREATOR reads
 * one long back, so both sides must stay in step.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable

internal class ParcelableLong(value: Long) : l9i(value), Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeLong(b())
    }

    internal companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<ParcelableLong> = object : Parcelable.Creator<ParcelableLong> {
        override fun createFromParcel(source: Parcel): ParcelableLong {
          return ParcelableLong(source.readLong())
        }

        override fun newArray(size: Int): Array<ParcelableLong?> {
          return arrayOfNulls(size)
        }
      }
    }
}
