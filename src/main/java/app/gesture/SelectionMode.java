/*
 * Lists four selection modes, with an entries list built once from values().
 */
package app.gesture;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SelectionMode {
    NONE,
    BOX_NONE,
    BOX_ONLY,
    AUTO;

    private static final EnumEntries<SelectionMode> entries = EnumEntriesKt.enumEntries(values());
}
