/*
 * Serializes two byte arrays for Android IPC in the safe-parcel layout. writeToParcel opens an
 * object header, writes the arrays as fields 1 and 2, then closes the header. BytePairCreator,
 * exposed through CREATOR, rebuilds the object on the reading side.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Two byte arrays, written as safe-parcel fields 1 and 2.
 */
public final class BytePair extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BytePair> CREATOR = new BytePairCreator();

    private final byte first[];

    private final byte second[];

    public BytePair(byte first[], byte second[])
    {
        this.first = first;
        this.second = second;
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // A null array is left out, so the reader sees no such field and keeps null.
        SafeParcelWriter.writeByteArray(parcel, 1, first, false);
        SafeParcelWriter.writeByteArray(parcel, 2, second, false);
        // Back-fills the header opened above with the written length, so it needs the position
        // that beginObjectHeader returned.
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
