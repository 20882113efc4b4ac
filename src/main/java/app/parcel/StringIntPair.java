/*
 * Carries a string and an int through a Parcel in the safe-parcel layout, with the name as field 1
 * and the count as field 2; StringIntPairCreator reads the same ids back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.ParcelWriter;

public final class StringIntPair extends AbstractSafeParcelable {

    public static final Parcelable.Creator<StringIntPair> CREATOR = new StringIntPairCreator();

    // The string in the pair
    private final String mName;

    // The int in the pair
    private final int mCount;

    public StringIntPair(String mName, int mCount) {
        this.mName = mName;
        this.mCount = mCount;
    }

    public final int getCount() {
        return mCount;
    }

    public final String getName() {
        return mName;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value returned here is handed to finishObjectHeader, which closes the object that
        // the two fields are written into.
        int header = ParcelWriter.beginObjectHeader(parcel);

        ParcelWriter.writeString(parcel, 1, mName, false);
        ParcelWriter.writeInt(parcel, 2, mCount);

        ParcelWriter.finishObjectHeader(parcel, header);
    }

}
