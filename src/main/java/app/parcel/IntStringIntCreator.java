/*
 * Rebuilds an IntStringInt from a SafeParcel-encoded parcel: an int at field id 2, a string at id
 * 3 and another int at id 4. Fields are matched by id in any order, unknown ids are skipped, and
 * ensureAtEnd checks that reading stopped at the object's end.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntStringIntCreator implements Parcelable.Creator {

    public IntStringIntCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String string = null;
        // The ints default to 0 and the string to null when their field is absent.
        int firstInt = 0;
        int secondInt = 0;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 2:
                firstInt = SafeParcelReader.readInt(parcel, header);
                break;

            case 3:
                string = SafeParcelReader.createString(parcel, header);
                break;

            case 4:
                secondInt = SafeParcelReader.readInt(parcel, header);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order follows the field ids: id 2 first, then id 3, then id 4.
        return new IntStringInt(firstInt, string, secondInt);
    }

    public final Object[] newArray(int size)
    {
        return new IntStringInt[size];
    }
}
