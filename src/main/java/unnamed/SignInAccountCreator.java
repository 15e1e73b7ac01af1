/*
 * Rebuilds a t2m from a parcel. It reads headers until it reaches the end offset from tfg.w, uses
 * tfg.k to get each field id, collects two ints and two parcelable objects, and passes all four to
 * the t2m constructor. newArray supplies typed arrays of t2m.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInAccountCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = tfg.w(parcel);
        // Fields absent from the parcel keep these defaults: null objects and zero ints.
        GoogleSignInAccount googleSignInAccount = null;
        int intField1 = 0;
        Account account = null;
        int intField3 = 0;
        // Fields may come in any order. Ids 1 and 3 are ints, 2 is an Account and 4 a
        // GoogleSignInAccount; any other id is handed to tfg.v.
        while (parcel.dataPosition() < end) {
            int header = tfg.o(parcel);
            int fieldId = tfg.k(header);
            if (fieldId == 1) {
                intField1 = tfg.q(parcel, header);
            } else if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        tfg.v(parcel, header);
                    } else {
                        googleSignInAccount = tfg.d(parcel, header, GoogleSignInAccount.CREATOR);
                    }
                } else {
                    intField3 = tfg.q(parcel, header);
                }
            } else {
                account = tfg.d(parcel, header, Account.CREATOR);
            }
        }
        tfg.j(parcel, end);
        return new t2m(intField1, account, intField3, googleSignInAccount);
    }

    @Override
    public final Object[] newArray(int size) {
        return new t2m[size];
    }
}
