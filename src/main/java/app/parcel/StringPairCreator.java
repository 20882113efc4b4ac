/*
 * Rebuilds a StringPair by walking the parcel's fields up to the end position that
 * validateObjectHeader returns.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class StringPairCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {

        int b = ParcelReader.validateObjectHeader(parcel);
        String string1 = null;
        String string2 = null;
        // Each field is dispatched by id. Unknown ids are skipped, a missing id leaves that string
        // null, and a repeated id keeps the last value read.
        while (parcel.dataPosition() < b) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
                case 2:
                    string2 = ParcelReader.createString(parcel, header);
                    break;
                case 1:
                    string1 = ParcelReader.createString(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, b);
        return new StringPair(string1, string2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StringPair[i];
    }
}
