/*
 * Reads a Code stored in the parcel as a single int. An unknown value's InvalidCodeException is
 * wrapped in an unchecked IllegalArgumentException, because createFromParcel cannot throw checked
 * exceptions.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

final class CodeCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel)
    {
        int value = parcel.readInt();
        try
        {
            return Code.fromValue(value);
        }
        catch(Code.InvalidCodeException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public final Object[] newArray(int size)
    {
        return new Code[size];
    }
}
