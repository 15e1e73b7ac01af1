/*
 * Carries an activity's result code and its optional data Intent across a Parcel. writeToParcel
 * writes the code, then a 0/1 flag for whether data is present, then the Intent only when it is
 * present. The Parcel constructor reads the fields in that same order, so a change to one side
 * needs the same change to the other.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Represents the result returned after launching an activity for
 * result.
 */
internal class ActivityResult(
    val resultCode: Int,
    val data: Intent?,
) : Parcelable {

	companion object CREATOR : Parcelable.Creator<ActivityResult> {
        override fun createFromParcel(parcel: Parcel): ActivityResult {
            return ActivityResult(parcel)
        }

        override fun newArray(size: Int): Array<ActivityResult?> {
            return arrayOfNulls(size)
        }

        /**
         * Gives readable names for OK and CANCELED only; any other code, such as 5, prints as "5".
         */
        fun resultCodeToString(resultCode: Int): String =
            when (resultCode) {
                Activity.RESULT_OK -> "RESULT_OK"
                Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                else -> resultCode.toString()
            }
    }

	constructor(parcel: Parcel) : this(
        resultCode = parcel.readInt(),
        data = if (parcel.readInt() == 0) {
            null
        } else {
            Intent.CREATOR.createFromParcel(parcel)
        },
    ) {}

    override fun toString(): String =
        "ActivityResult{resultCode=${resultCodeToString(resultCode)}, data=$data}"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }
}
