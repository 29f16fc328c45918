package com.pelverix;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesInitializer;
import org.threeten.bp.zone.ZoneRulesProvider;

/**
 * Registers the time-zone rules read from a named asset when initializeProviders() runs.
 */
final class AssetConfigLoader extends ZoneRulesInitializer {

    private final Context context;
    private final String assetName;

    AssetConfigLoader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    /**
     * The provider reads the whole stream in its constructor, so the stream is closed in finally
     * before the provider is registered.
     */
    @Override
    protected void initializeProviders() {
        InputStream inputStream = null;
        TzdbZoneRulesProvider reader;
        try {
            inputStream = context.getAssets().open(assetName);
            reader = new TzdbZoneRulesProvider(inputStream);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked error that names the asset.
            throw new IllegalStateException(assetName + " missing from assets", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // close failures are ignored
                }
            }
        }
        ZoneRulesProvider.registerProvider(reader);
    }
}
