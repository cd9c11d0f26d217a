package online.syvetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import online.syvetia.app.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] START_PERMS = {
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS };

    @Test
    public void startAsksForPermissionsAndAnswersThePageThroughTheBridge() throws Exception {
        MainActivity activity = Host.launch();
        assertNotNull(activity.getBridge().getWebView());
        assertArrayEquals(START_PERMS, Host.answer(activity, true));
        assertTrue(Host.call(activity, "setPipEnabled", "{\"enabled\":true}").getBoolean("success"));
    }

    @Test
    public void startAsksNothingWhenAllIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(START_PERMS);
        MainActivity activity = Host.launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
