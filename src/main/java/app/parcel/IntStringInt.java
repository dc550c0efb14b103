/*
 * Serializes two ints around a string in the safe-parcel layout as fields 2, 3 and 4.
 * IntStringIntCreator, exposed as CREATOR, reads them back by the same ids.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * An int, a string and an int, written as safe-parcel fields 2, 3 and 4.
 */
public final class IntStringInt extends AbstractSafeParcelable {

    public static final Parcelable.Creator<IntStringInt> CREATOR = new IntStringIntCreator();

    private final int firstInt;

    private final String string;

    private final int secondInt;

    public IntStringInt(int firstInt, String string, int secondInt)
    {
        this.firstInt = firstInt;
        this.string = string;
        this.secondInt = secondInt;
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Primitive ints are always written, so a value of 0 still appears in the parcel and reads
        // back as 0 rather than as absent.
        SafeParcelWriter.writeInt(parcel, 2, firstInt);
        // A null string is left out, so the reader keeps it null.
        SafeParcelWriter.writeString(parcel, 3, string, false);
        SafeParcelWriter.writeInt(parcel, 4, secondInt);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
