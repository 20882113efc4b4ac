/*
 * Rebuilds a StringIntPair from a Parcel by reading fields up to the object's end position and
 * matching them by id, in any order.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class StringIntPairCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {

        int b = ParcelReader.validateObjectHeader(parcel);
        String name = null;
        int count = 0;
        // Unknown ids are skipped and absent ones keep their defaults, so a parcel holding only
        // field 1 with "a" yields name "a" and count 0.
        while (parcel.dataPosition() < b) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
                case 2:
                    count = ParcelReader.readInt(parcel, header);
                    break;
                case 1:
                    name = ParcelReader.createString(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, b);
        return new StringIntPair(name, count);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StringIntPair[i];
    }
}
