/*
 * Hosts the Capacitor bridge, registers the Syvetia plugin and asks for camera, microphone and, on
 * Android 13+, notification permissions at startup. It swaps in a WebView chrome client that
 * grants page media requests only when the page's origin matches the bridge's local or server URL,
 * and denies all others. Picture-in-picture follows the static SyvetiaNativePlugin.pipWanted flag,
 * which JS sets through setPipEnabled. Each mode change is reported back to JS through
 * notifyPipChanged.
 */
package online.syvetia.app;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    // The hand-written Syvetia plugin must be registered before
    // super.onCreate() runs, since that is what creates the bridge.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SyvetiaNativePlugin.class);
        super.onCreate(savedInstanceState);
        requestRuntimePermsIfNeeded();
        // Grant WebView permission requests raised by the app's own pages,
        // so getUserMedia resolves inside the app.
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView()
                .setWebChromeClient(new BridgeWebChromeClient(bridge) {
                    @Override
                    public void onPermissionRequest(PermissionRequest request) {
                        if (isAppOrigin(request.getOrigin())) {
                            // Every resource the page asked for is granted at once, for example
                            // both camera and microphone for a getUserMedia call that wants video
                            // and audio.
                            runOnUiThread(() -> request.grant(request.getResources()));
                        } else {
                            runOnUiThread(request::deny);
                        }
                    }
                });
        }
    }

    private boolean isAppOrigin(Uri origin) {
        if (origin == null || bridge == null) return false;
        // Both bridge URLs count as the app's own origin, and a null one is skipped.
        for (String url : new String[] { bridge.getLocalUrl(), bridge.getServerUrl() }) {
            if (url == null) continue;
            Uri app = Uri.parse(url);
            if (origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(app.getScheme())
                    && origin.getHost() != null && origin.getHost().equalsIgnoreCase(app.getHost())
                    && origin.getPort() == app.getPort()) {
                return true;
            }
        }
        return false;
    }

    // ── Picture-in-Picture ───────────────────────────────────────────────
    // PiP is only entered when the Syvetia plugin has opted in;
    // pipWanted mirrors that opt-in.
    private static final int REQ_RUNTIME_PERMS = 1001;

    void updatePipParams() {
        // Auto-enter needs API 31, so on older devices only onUserLeaveHint can enter PiP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            setPictureInPictureParams(
                new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(3, 4))
                    .setAutoEnterEnabled(SyvetiaNativePlugin.pipWanted)
                    .build());
        } catch (Exception ignored) {}
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!SyvetiaNativePlugin.pipWanted) return;
        // PiP entry needs API 26; failures from the platform are swallowed so leaving the app
        // never crashes. The 3:4 ratio gives a portrait window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                enterPictureInPictureMode(
                    new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(3, 4))
                        .build());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig);
        // JS receives a pipChanged event carrying {active}, but only once the plugin has loaded.
        SyvetiaNativePlugin.notifyPipChanged(isInPipMode);
    }

    // Asks for CAMERA and RECORD_AUDIO up front (notifications too on 13+)
    // if any of them is not yet granted.
    private void requestRuntimePermsIfNeeded() {
        String[] perms = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ? new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS }
            : new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO };
        // A single missing permission is enough to re-request the whole set under request code
        // 1001.
        boolean needAsk = false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) { needAsk = true; break; }
        }
        if (needAsk) {
            ActivityCompat.requestPermissions(this, perms, REQ_RUNTIME_PERMS);
        }
    }
}
