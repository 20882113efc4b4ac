/*
 * Carries two strings through a Parcel in the safe-parcel layout as fields 1 and 2;
 * StringPairCreator reads them back by the same ids, so the ids in both classes must stay in step.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.ParcelWriter;

public final class StringPair extends AbstractSafeParcelable {

    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();

    // The first string in the pair
    private final String mFirst;

    // The second string in the pair
    private final String mSecond;

    public StringPair(String mFirst, String mSecond) {
        this.mFirst = mFirst;
        this.mSecond = mSecond;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel);

        // The reader matches fields by id, so their order in the parcel doesn't matter.
        ParcelWriter.writeString(parcel, 1, mFirst, false);
        ParcelWriter.writeString(parcel, 2, mSecond, false);

        ParcelWriter.finishObjectHeader(parcel, header);
    }

}
