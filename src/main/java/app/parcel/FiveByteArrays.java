/*
 * Serializes five byte arrays for Android IPC in the safe-parcel layout, sending each constructor
 * argument, in order, to field ids 2 to 6. FiveByteArraysCreator, exposed as CREATOR, must read
 * the same ids for the values to come back in place.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Five byte arrays, written in order as safe-parcel fields 2 to 6.
 */
public final class FiveByteArrays extends AbstractSafeParcelable {

    public static final Parcelable.Creator<FiveByteArrays> CREATOR = new FiveByteArraysCreator();

    private final byte first[];

    private final byte second[];

    private final byte third[];

    private final byte fourth[];

    private final byte fifth[];

    /**
     * References are kept as passed and nothing is copied, so later writes by the caller into
     * these arrays reach the parcel.
     */
    public FiveByteArrays(byte first[], byte second[], byte third[], byte fourth[], byte fifth[])
    {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // A null array is left out, so the reader keeps it null.
        SafeParcelWriter.writeByteArray(parcel, 2, first, false);
        SafeParcelWriter.writeByteArray(parcel, 3, second, false);
        SafeParcelWriter.writeByteArray(parcel, 4, third, false);
        SafeParcelWriter.writeByteArray(parcel, 5, fourth, false);
        SafeParcelWriter.writeByteArray(parcel, 6, fifth, false);
        // Closes the header with the length of all five fields.
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
