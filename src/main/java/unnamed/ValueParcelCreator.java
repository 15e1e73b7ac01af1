/*
 * Rebuilds a ParcelableValue from a Parcel by reading a list and then a Friendship.Details, both
 * through Friendship's class loader. The reads must match the order in which the parcel was
 * written.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ValueParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ParcelableValue(parcel.readArrayList(Friendship.class.getClassLoader()), (Friendship.Details) parcel.readParcelable(Friendship.class.getClassLoader()));
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an empty typed array of length i, as Parcelable.Creator requires.
        return new ParcelableValue[i];
    }
}
