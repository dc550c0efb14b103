/*
 * Maps four fixed result codes to the ints 0 to 3 and back again. writeToParcel sends only the
 * int, so the reader must turn it back with fromValue. fromValue rejects any int that no constant
 * carries by throwing the checked InvalidCodeException.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A result code, written to a parcel as its bare int value with no safe-parcel header.
 */
public enum Code implements Parcelable {
    OK(0),
    CANCELED(1),
    TIMEOUT(2),
    ERROR(3);

    public static final Parcelable.Creator<Code> CREATOR = new CodeCreator();

    private final int value;

    Code(int value)
    {
        this.value = value;
    }

    /**
     * Finds the code with this value, or throws InvalidCodeException when none has it.
     */
    public static Code fromValue(int value) throws InvalidCodeException
    {
        // Linear scan over the constants: for example, 2 returns TIMEOUT, while 7 throws with the
        // message Unknown code 7.
        for(Code code : values())
        {
            if(code.value == value)
                return code;
        }
        throw new InvalidCodeException("Unknown code " + value);
    }

    public final int describeContents()
    {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(value);
    }

    /**
     * Thrown by fromValue for a value no code has.
     */
    public static class InvalidCodeException extends Exception {

        public InvalidCodeException(String message)
        {
            super(message);
        }
    }
}
