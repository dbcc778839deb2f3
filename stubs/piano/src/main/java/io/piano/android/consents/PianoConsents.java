/*
 * Stand-in for the Piano Consents SDK (io.piano.android.consents), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.consents;

import android.content.Context;

import io.piano.android.consents.models.ConsentConfiguration;
import io.piano.android.consents.models.ConsentMode;
import io.piano.android.consents.models.Purpose;

import java.util.EnumMap;
import java.util.Map;

/**
 * init ignores its context, and consents live only in this memory map, while the Piano Consents
 * SDK keeps them on the device.
 */
public class PianoConsents {
    private static PianoConsents instance;

    private final ConsentConfiguration consentConfiguration;
    private final Map<Purpose, ConsentMode> consents = new EnumMap<>(Purpose.class);

    private PianoConsents(ConsentConfiguration consentConfiguration) {
        this.consentConfiguration = consentConfiguration;
    }

    public static PianoConsents init(Context context, ConsentConfiguration consentConfiguration) {
        instance = new PianoConsents(consentConfiguration);
        return instance;
    }

    public static PianoConsents getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PianoConsents.init must be called first");
        }
        return instance;
    }

    public synchronized void set(Purpose purpose, ConsentMode mode) {
        consents.put(purpose, mode);
    }

    public synchronized Map<Purpose, ConsentMode> getConsents() {
        return new EnumMap<>(consents);
    }
}
