/*
 * Rebuilds a BytesStrings from a SafeParcel-encoded parcel. It reads three byte arrays at field
 * ids 2, 3 and 4 and a string array at id 5. The loop accepts the fields in any order and skips
 * unknown ids.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BytesStringsCreator implements Parcelable.Creator {

    public BytesStringsCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        // The returned end position bounds the loop, so the loop never reads into data that
        // follows this object.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte first[] = null;
        byte second[] = null;
        byte third[] = null;
        String strings[] = null;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            // Ids start at 2, so a field with id 1, if present, is skipped as unknown.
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
                strings = SafeParcelReader.createStringArray(parcel, header);
                break;
            }
        }
        // Throws if reading did not stop exactly at the end position taken from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Any missing field stays null.
        return new BytesStrings(first, second, third, strings);
    }

    public final Object[] newArray(int size)
    {
        return new BytesStrings[size];
    }
}
