/*
 * Rebuilds a BytePair from a SafeParcel-encoded parcel by reading two byte-array fields,
 * identified by id. Fields may arrive in any order, and unknown ids are skipped so that extra
 * fields do not break reading.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BytePairCreator implements Parcelable.Creator {

    public BytePairCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        // Reads the object header and returns the parcel position where this object's fields end.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte first[] = null;
        byte second[] = null;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1:
                first = SafeParcelReader.createByteArray(parcel, header);
                break;

            case 2:
                second = SafeParcelReader.createByteArray(parcel, header);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A field absent from the parcel stays null in the result.
        return new BytePair(first, second);
    }

    public final Object[] newArray(int size)
    {
        return new BytePair[size];
    }
}
