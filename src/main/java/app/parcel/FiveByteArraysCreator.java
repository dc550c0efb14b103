/*
 * Rebuilds a FiveByteArrays from a SafeParcel-encoded parcel, mapping field ids 2 through 6 in
 * order to the five constructor arguments. Fields are matched by id rather than by position, so
 * their order in the parcel does not matter.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FiveByteArraysCreator implements Parcelable.Creator {

    public FiveByteArraysCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        // Validates the header and returns the end position of this object, where reading stops.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte first[] = null;
        byte second[] = null;
        byte third[] = null;
        byte fourth[] = null;
        byte fifth[] = null;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                // Unknown ids, including 1, are skipped by their encoded length, so parcels that
                // carry extra fields still read.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 2:
                first = SafeParcelReader.createByteArray(parcel, header);
                break;

            case 3:
                second = SafeParcelReader.createByteArray(parcel, header);
                break;

            case 4:
                third = SafeParcelReader.createByteArray(parcel, header);
                break;

            case 5:
                fourth = SafeParcelReader.createByteArray(parcel, header);
                break;

            case 6:
                fifth = SafeParcelReader.createByteArray(parcel, header);
                break;
            }
        }
        // Throws if the last field overran the end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Any id not seen leaves its array null; for example, a parcel holding only ids 2 and 6
        // fills the first and fifth arrays and leaves the three between them null.
        return new FiveByteArrays(first, second, third, fourth, fifth);
    }

    public final Object[] newArray(int size)
    {
        return new FiveByteArrays[size];
    }
}
