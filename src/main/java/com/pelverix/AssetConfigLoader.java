package com.pelverix;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.a.a.e.c_2;
import org.a.a.e.h;
import org.a.a.e.i;

/**
 * Supplies the reader for a named asset to i.a when a() runs.
 */
final class AssetConfigLoader extends h {

    private final Context context;
    private final String assetName;

    AssetConfigLoader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    /**
     * The stream is closed in finally before i.a receives the reader, so the reader is handed over
     * with its stream already closed.
     */
    @Override
    protected void a() {
        InputStream inputStream = null;
        c_2 reader;
        try {
            inputStream = context.getAssets().open(assetName);
            reader = new c_2(inputStream);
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
        i.a(reader);
    }
}
