/*
 * Checks the Parcelable classes' creators against parcels built two ways: round trips of each
 * class's own writeToParcel output, and objects built by hand with SafeParcelWriter that have
 * missing or unknown field ids. Results are compared by their re-marshalled bytes, except that
 * FlaggedBytes is compared with equals and Code by identity.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeParcelTest {

    private static final byte[] A = {1, 2}, B = {3}, C = {4, 5, 6}, D = {7}, E = {8, 9};

    /** Writes the fields of one safe-parcel object by hand. */
    private interface Fields {
        void write(Parcel parcel);
    }

    private static Parcel parcelOf(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end and the creator
        // reads from the current position.
        parcel.setDataPosition(0);
        return parcel;
    }

    private static Parcel objectOf(Fields fields) {
        Parcel parcel = Parcel.obtain();
        // The header's start is kept so that finishObjectHeader can fill in the object's size once
        // the fields are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        fields.write(parcel);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        return parcel;
    }

    /** What the object writes; equal bytes mean equal fields, and a null field is not written. */
    private static byte[] bytesOf(Object value) {
        return parcelOf((Parcelable) value).marshall();
    }

    @Test
    public void eachCreatorReadsWhatItsClassWrites() {
        Parcelable[] written = {
                new BytePair(A, B),
                new BytesStrings(A, B, C, new String[] {"x", "y"}),
                new FiveByteArrays(A, B, C, D, E),
                new IntStringInt(7, "s", -3)};
        Parcelable.Creator<?>[] creators = {
                BytePair.CREATOR, BytesStrings.CREATOR, FiveByteArrays.CREATOR, IntStringInt.CREATOR};
        for (int i = 0; i < written.length; i++) {
            // Each creator reads its own class's parcel, and re-marshalling the result must give
            // the original bytes.
            assertArrayEquals(bytesOf(written[i]), bytesOf(creators[i].createFromParcel(parcelOf(written[i]))));
        }
        FlaggedBytes flagged = new FlaggedBytes(true, A);
        assertEquals(flagged, FlaggedBytes.CREATOR.createFromParcel(parcelOf(flagged)));
    }

    @Test
    public void missingFieldsStayNullAndUnknownIdsAreSkipped() {
        // Id 9 is unknown to BytePair and is skipped; id 2 fills the second array, and the first
        // stays null.
        Object pair = BytePair.CREATOR.createFromParcel(objectOf(p -> {
            SafeParcelWriter.writeString(p, 9, "unknown", false);
            SafeParcelWriter.writeByteArray(p, 2, B, false);
        }));
        assertArrayEquals(bytesOf(new BytePair(null, B)), bytesOf(pair));

        // Id 1 is not a BytesStrings field and is skipped, while id 5 is its string array.
        Object strings = BytesStrings.CREATOR.createFromParcel(objectOf(p -> {
            SafeParcelWriter.writeByteArray(p, 1, A, false);
            SafeParcelWriter.writeStringArray(p, 5, new String[] {"z"}, false);
        }));
        assertArrayEquals(bytesOf(new BytesStrings(null, null, null, new String[] {"z"})), bytesOf(strings));

        // Likewise, id 1 is skipped and id 6 is the fifth array.
        Object five = FiveByteArrays.CREATOR.createFromParcel(objectOf(p -> {
            SafeParcelWriter.writeByteArray(p, 1, A, false);
            SafeParcelWriter.writeByteArray(p, 6, E, false);
        }));
        assertArrayEquals(bytesOf(new FiveByteArrays(null, null, null, null, E)), bytesOf(five));

        // Id 7 is skipped and id 3 is the string; both ints keep their default of 0.
        Object ints = IntStringInt.CREATOR.createFromParcel(objectOf(p -> {
            SafeParcelWriter.writeInt(p, 7, 42);
            SafeParcelWriter.writeString(p, 3, "only", false);
        }));
        assertArrayEquals(bytesOf(new IntStringInt(0, "only", 0)), bytesOf(ints));

        // An int at id 3 leaves the flag false and the bytes null.
        assertEquals(new FlaggedBytes(false, null),
                FlaggedBytes.CREATOR.createFromParcel(objectOf(p -> SafeParcelWriter.writeInt(p, 3, 1))));
    }

    @Test
    public void flaggedBytesEqualityComparesArrayContents() {
        FlaggedBytes one = new FlaggedBytes(true, new byte[] {1, 2});
        FlaggedBytes same = new FlaggedBytes(true, new byte[] {1, 2});
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, new FlaggedBytes(true, new byte[] {1, 3}));
        assertNotEquals(one, new FlaggedBytes(false, new byte[] {1, 2}));
    }

    @Test
    public void codeCreatorReadsKnownValuesAndRejectsUnknownOnes() {
        assertSame(Code.TIMEOUT, Code.CREATOR.createFromParcel(parcelOf(Code.TIMEOUT)));
        Parcel unknown = Parcel.obtain();
        // 99 is not a known Code value; the parcel holds just that int, in the shape the creator
        // reads.
        unknown.writeInt(99);
        unknown.setDataPosition(0);
        IllegalArgumentException thrown =
                assertThrows(IllegalArgumentException.class, () -> Code.CREATOR.createFromParcel(unknown));
        // The creator reports it as an IllegalArgumentException wrapping InvalidCodeException.
        assertTrue(thrown.getCause() instanceof Code.InvalidCodeException);
    }
}
