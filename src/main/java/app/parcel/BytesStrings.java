/*
 * Serializes three byte arrays and a string array in the safe-parcel layout, numbering the fields
 * from 2, so field 1 is never written. These ids must match the ones BytesStringsCreator reads, or
 * values land in the wrong fields.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Three byte arrays and a string array, written as safe-parcel fields 2 to 5.
 */
public final class BytesStrings extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BytesStrings> CREATOR = new BytesStringsCreator();

    private final byte first[];

    private final byte second[];

    private final byte third[];

    private final String strings[];

    /**
     * The arrays are stored as given, not copied, so a caller who changes one afterwards changes
     * what gets written.
     */
    public BytesStrings(byte first[], byte second[], byte third[], String strings[])
    {
        this.first = first;
        this.second = second;
        this.third = third;
        this.strings = strings;
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Null values are left out, so the reader keeps them null.
        SafeParcelWriter.writeByteArray(parcel, 2, first, false);
        SafeParcelWriter.writeByteArray(parcel, 3, second, false);
        SafeParcelWriter.writeByteArray(parcel, 4, third, false);
        SafeParcelWriter.writeStringArray(parcel, 5, strings, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
