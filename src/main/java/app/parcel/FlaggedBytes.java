/*
 * An immutable SafeParcelable value made of a flag and a byte array, compared by content.
 * writeToParcel emits the flag as field 1 and the bytes as field 2 inside one size-prefixed object
 * header. CREATOR is the reader Android uses to rebuild instances.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

public final class FlaggedBytes extends AbstractSafeParcelable {

    public static final Parcelable.Creator<FlaggedBytes> CREATOR = new FlaggedBytesCreator();

    private final boolean enabled;

    private final byte data[];

    public FlaggedBytes(boolean enabled, byte data[])
    {
        this.enabled = enabled;
        this.data = data;
    }

    public final boolean equals(Object obj)
    {
        if(!(obj instanceof FlaggedBytes)) {
            return false;
        }
        FlaggedBytes other = (FlaggedBytes)obj;
        // Arrays.equals compares contents, so two instances whose arrays are separate but hold
        // equal bytes are equal, and two null arrays are also equal.
        return enabled == other.enabled && Arrays.equals(data, other.data);
    }

    public final int hashCode()
    {
        // Hashes the array's content hash rather than its identity, which keeps hashCode
        // consistent with equals.
        return Objects.hashCode(new Object[] {
                Boolean.valueOf(enabled), Integer.valueOf(Arrays.hashCode(data))
        });
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        // The position headerStart must be passed to finishObjectHeader, which fills in the
        // object's size after the fields are written.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, enabled);
        // Passing false means a null array is omitted rather than written as a null field.
        SafeParcelWriter.writeByteArray(parcel, 2, data, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
