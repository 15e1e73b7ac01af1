/*
 * Rebuilds a StringPair from a Parcel. The object header gives the end position, then fields are
 * read until that point: field id 2 fills the first string, id 3 the second, and every other id is
 * skipped. The pair is built only after ensureAtEnd runs.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairCreator implements Parcelable.Creator {
    @Override  // android.os.Parcelable$Creator
    public final Object createFromParcel(Parcel parcel) {
        // A field missing from the parcel leaves its string null in the result.
        String s = null;
        String s1 = null;
        int end = ParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 2: {
                    // If id 2 appears twice, the later value overwrites the earlier one.
                    s = ParcelReader.createString(parcel, header);
                    break;
                }
                case 3: {
                    s1 = ParcelReader.createString(parcel, header);
                    break;
                }
                default: {
                    ParcelReader.skipUnknownField(parcel, header);
                }
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new StringPair(s, s1);
    }

    @Override  // android.os.Parcelable$Creator
    public final Object[] newArray(int x) {
        // Sized to x with all slots null, as Parcelable.Creator expects.
        return new StringPair[x];
    }
}
