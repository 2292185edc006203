/*
 * Stand-in for CronetUtil of ExoPlayer's Cronet extension, which the package registry does not
 * serve. It holds only what PlayerServices calls and builds the engine through cronet-api.
 */
package com.google.android.exoplayer2.ext.cronet;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public final class CronetUtil {
    private static final String GOOGLE_PLAY_SERVICES_PROVIDER = "Google-Play-Services-Cronet-Provider";

    private CronetUtil() {}

    /**
     * Builds an engine from an enabled Cronet provider, Google Play Services' first when
     * preferGooglePlayServices is set. The fallback provider is plain HttpURLConnection, not
     * Cronet, so it is not taken. Returns null when no provider builds an engine.
     */
    public static CronetEngine buildCronetEngine(
            Context context, String userAgent, boolean preferGooglePlayServices) {
        CronetProvider chosen = null;
        for (CronetProvider provider : CronetProvider.getAllProviders(context)) {
            if (!provider.isEnabled()
                    || CronetProvider.PROVIDER_NAME_FALLBACK.equals(provider.getName())) {
                continue;
            }
            if (chosen == null || (preferGooglePlayServices
                    && GOOGLE_PLAY_SERVICES_PROVIDER.equals(provider.getName()))) {
                chosen = provider;
            }
        }
        if (chosen == null) {
            return null;
        }
        try {
            return chosen.createBuilder().setUserAgent(userAgent).build();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
