/*
 * Robolectric tests of MainActivity's start and its WebView: on launch it asks for camera,
 * microphone and notification permissions, and the page then reaches the plugin through the
 * Capacitor bridge. Host.launch builds the activity, Host.answer settles the next permission
 * dialog, and Host.call or Host.post with Host.answerTo send a message as the page would and read
 * back the JavaScript the bridge evaluates. The tests also cover picture-in-picture, which follows
 * setPipEnabled and is reported back as pipChanged events, and the rule that capture permissions
 * go only to the app's own origin.
 */
package online.syvetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.test.platform.app.InstrumentationRegistry;

import online.syvetia.app.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Host.answer returns the names in the order the dialog asked for them, so this order must
     * match the launch request element by element.
     */
    private static final String[] START_PERMS = {
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS };

    @Test
    public void startAsksForPermissionsAndAnswersThePageThroughTheBridge() throws Exception {
        MainActivity activity = Host.launch();
        assertNotNull(activity.getBridge().getWebView());
        // Waits for the launch dialog and grants every permission in it, so the bridge call that
        // follows is not held up by a dialog.
        assertArrayEquals(START_PERMS, Host.answer(activity, true));
        assertTrue(Host.call(activity, "setPipEnabled", "{\"enabled\":true}").getBoolean("success"));
    }

    @Test
    public void startAsksNothingWhenAllIsGranted() {
        // With every permission already held before launch, no permission dialog is started, so
        // none is pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(START_PERMS);
        MainActivity activity = Host.launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leavingEntersPictureInPictureOnlyWhileThePageEnabledIt() throws Exception {
        MainActivity activity = Host.launch();
        Host.answer(activity, true);
        Host.call(activity, "setPipEnabled", "{\"enabled\":true}");
        // Enabling and then disabling must leave the mode off: only the latest setting counts.
        Host.call(activity, "setPipEnabled", "{\"enabled\":false}");
        // Simulates the user leaving the app, the moment picture-in-picture would start.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity);
        assertFalse(activity.isInPictureInPictureMode());

        Host.call(activity, "setPipEnabled", "{\"enabled\":true}");
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity);
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void eachPictureInPictureChangeReachesThePage() throws Exception {
        MainActivity activity = Host.launch();
        Host.answer(activity, true);
        // The listener's callbackId is kept, because every pipChanged event is handed back to the
        // page under that same id.
        String listener = Host.post(activity, "addListener", "{\"eventName\":\"pipChanged\"}");
        for (boolean active : new boolean[] { true, false }) {
            // Called directly for true and then false, and each event must carry the matching
            // active flag.
            activity.onPictureInPictureModeChanged(active, new Configuration());
            assertEquals(active, Host.answerTo(activity, listener, null).getJSONObject("data").getBoolean("active"));
        }
    }

    /** A WebView permission request as getUserMedia raises it, recording the answer. */
    private static class Request extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        /**
         * A null origin is kept as null to model a request that names no origin.
         */
        Request(String origin) { this.origin = origin == null ? null : Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() {
            return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE };
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pagePermissionIsGrantedToTheAppsOwnOriginAlone() {
        MainActivity activity = Host.launch();
        WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        // The app's own origin is the bridge's local URL.
        Request own = new Request(activity.getBridge().getLocalUrl());
        client.onPermissionRequest(own);
        assertArrayEquals(own.getResources(), own.granted);
        assertFalse(own.denied);

        // Other origins, including a missing one, must be denied; the loop checks that none of
        // them is granted anything.
        for (String origin : new String[] { "https://other.example", "https://localhost:8443", null }) {
            Request foreign = new Request(origin);
            client.onPermissionRequest(foreign);
            // The origin is the failure message, so a failing case names itself.
            assertTrue(origin, foreign.denied);
            assertNull(foreign.granted);
        }
    }
}
