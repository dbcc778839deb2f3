/*
 * Maps protection algorithm names to constants: parseName gives NONE for null or empty input, the
 * constant whose value matches exactly, and OTHER for anything else.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum ProtectionAlgoType {
    MC_1("MC_V1"),
    MC_2("MC_V2"),
    CAUSEUR("CAUSEUR"),
    CAUSEUR_FR("CAUSEURFR"),
    TRANSITIONS_ENERGIES("TRANSITIONSENERGIES"),
    FFMEDIA("FFMEDIA"),
    ROLLINGSTONES("ROLLINGSTONES"),
    REFORME("REFORME"),
    ESSOR("ESSOR"),
    POLITIS("POLITIS"),

    // Used for any unknown value; toString() then returns that value
    OTHER("OTHER"),
    // Used when the value is null or empty
    NONE("");

    private final String value;
    /**
     * Static, so one value is shared by all callers. Each unmatched parseName call overwrites it,
     * so OTHER.toString() reports the most recent unknown name, or null if there was none.
     */
    private static String customValue = null;

    ProtectionAlgoType(String value) {
        this.value = value;
    }

    public static ProtectionAlgoType parseName(String value) {
        if (TextUtils.isEmpty(value))
            return NONE;

        for (ProtectionAlgoType protectionAlgoType : values())
            if (TextUtils.equals(protectionAlgoType.value, value))
                return protectionAlgoType;

        customValue = value;
        return OTHER;
    }

    @Override
    public String toString() {
        return this == OTHER ? customValue : value;
    }
}
