package enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Enum helpers for Java enums.
 */
public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * Gives the Kotlin entries list of an enum's values, in the order of the array.
     */
    public static <E extends Enum<E>> EnumEntries<E> entriesOf(E[] values) {
        return EnumEntriesKt.enumEntries(values);
    }
}
