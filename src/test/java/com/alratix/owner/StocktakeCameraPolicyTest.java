/*
 * Pins StocktakeCameraPolicy. A document is the quick count page only when its scheme, host and
 * port match the app origin and its path is the quick count path. The host is compared
 * case-insensitively, the default port counts as given, and query and fragment are ignored. The
 * camera is granted only for a video-only request from the app origin on that page.
 */
package com.alratix.owner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StocktakeCameraPolicyTest {
    private static final String APP = "https://shop.example", QUICK = APP + "/retail/inventory/counts/quick";
    private static final String VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

    @Test public void quickCountPageOnlyOnTheSameSchemeHostAndEffectivePort() {
        assertTrue(StocktakeCameraPolicy.isQuickCountDocument(APP, QUICK + "?mobileApp=1#scan"));
        // An upper-case host and an explicit :443 still match an https origin that names no port.
        assertTrue(StocktakeCameraPolicy.isQuickCountDocument(APP, "https://SHOP.example:443/retail/inventory/counts/quick"));
        assertFalse(StocktakeCameraPolicy.isQuickCountDocument(APP, "http://shop.example/retail/inventory/counts/quick"));
        assertFalse(StocktakeCameraPolicy.isQuickCountDocument(APP, "https://shop.example:8443/retail/inventory/counts/quick"));
        assertFalse(StocktakeCameraPolicy.isQuickCountDocument(APP, APP + "/retail/inventory/counts"));
        // Text that is not a URL is refused rather than raising an error.
        assertFalse(StocktakeCameraPolicy.isQuickCountDocument(APP, "not a url"));
    }

    @Test public void cameraOnlyForVideoFromTheAppOriginOnTheQuickCountPage() {
        // A request origin with a trailing slash still matches APP.
        assertTrue(StocktakeCameraPolicy.allows(APP, APP + "/", QUICK, new String[] {VIDEO}));
        assertFalse(StocktakeCameraPolicy.allows(APP, "https://other.example/", QUICK, new String[] {VIDEO}));
        assertFalse(StocktakeCameraPolicy.allows(APP, APP + "/", APP + "/retail/products", new String[] {VIDEO}));
        // Audio requested along with video is refused outright, and so is an empty resource list.
        assertFalse(StocktakeCameraPolicy.allows(APP, APP + "/", QUICK, new String[] {VIDEO, "android.webkit.resource.AUDIO_CAPTURE"}));
        assertFalse(StocktakeCameraPolicy.allows(APP, APP + "/", QUICK, new String[0]));
    }
}
