/*
 * Gives each of three sizes a display label and a scale factor from getFactor, and getEntries
 * returns the sizes in declaration order.
 */
package com.quaberio.app.data;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** How large the custom guide panels render. */
public enum PanelSize {
    SMALL("Small"),
    MEDIUM("Medium"),
    LARGE("Large");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    PanelSize(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    /** Scale multiplier for this size. */
    public final float getFactor() {
        float f;
        // MEDIUM is the 1.0 baseline, so a 100-unit panel becomes 140 when LARGE and 72 when
        // SMALL.
        switch (this) {
            case SMALL -> f = 0.72F;
            case MEDIUM -> f = 1.0F;
            case LARGE -> f = 1.4F;
            // Only reached if a constant is added without its own case here.
            default -> throw new NoWhenBranchMatchedException();
        }
        return f;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
