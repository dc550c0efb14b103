/*
 * Reads a FlaggedBytes back from a safe-parcel by scanning field headers up to the object's end
 * position and skipping any id it does not know. Fields may arrive in any order. newArray supplies
 * typed arrays for Parcel.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds FlaggedBytes from a safe-parcel. Field 1 is the flag and field 2 the byte array.
 */
public final class FlaggedBytesCreator implements Parcelable.Creator {

    public FlaggedBytesCreator()
    {
    }

    public final Object createFromParcel(Parcel parcel)
    {
        // End position of this object. Fields are read only up to it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // An absent flag stays false and an absent array stays null.
        boolean enabled = false;
        byte data[] = null;
        // A repeated id overwrites the earlier value. For example, a parcel holding only field 2
        // yields a FlaggedBytes with enabled false and that array.
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                // Unknown ids are skipped so that reading can continue.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1:
                enabled = SafeParcelReader.readBoolean(parcel, header);
                break;

            case 2:
                data = SafeParcelReader.createByteArray(parcel, header);
                break;
            }
        }
        // Throws unless reading ended exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FlaggedBytes(enabled, data);
    }

    public final Object[] newArray(int size)
    {
        // Parcel calls this when it reads typed arrays, and every slot starts out null.
        return new FlaggedBytes[size];
    }
}
