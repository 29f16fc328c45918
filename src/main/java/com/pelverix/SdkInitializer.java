package com.pelverix;

import android.content.Context;

import org.threeten.bp.zone.ZoneRulesInitializer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs AssetConfigLoader as the time-zone rules initializer, once per process. The rules are
 * read from the app's assets on first use of a time-zone.
 */
public final class SdkInitializer {

    private static final AtomicBoolean initialized = new AtomicBoolean();

    private SdkInitializer() {
    }

    public static void initialize(Context context) {
        if (initialized.getAndSet(true)) {
            return;
        }
        ZoneRulesInitializer.setInitializer(new AssetConfigLoader(context, "org/threeten/bp/TZDB.dat"));
    }
}
