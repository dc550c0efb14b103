package app.gesture;

import enums.EnumUtils;

import kotlin.enums.EnumEntries;

/**
 * Constant order sets ordinals and the order of entries.
 */
public enum SelectionMode {
    NONE,
    BOX_NONE,
    BOX_ONLY,
    AUTO;

    private static final EnumEntries<SelectionMode> entries = EnumUtils.entriesOf(values());
}
