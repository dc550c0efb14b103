package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

final class CodeCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel)
    {
        // The value is a bare int with no safe-parcel header.
        int i = parcel.readInt();
        try
        {
            return Code.fromValue(i);
        }
        catch(Code.InvalidCodeException invalidcodeexception)
        {
            // An unknown value is rethrown unchecked, keeping the original as its cause.
            throw new IllegalArgumentException(invalidcodeexception);
        }
    }

    public final Object[] newArray(int i)
    {
        return new Code[i];
    }
}
