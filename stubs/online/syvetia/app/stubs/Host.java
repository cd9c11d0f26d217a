/*
 * Stand-in for the host around the app, run under Robolectric: the device's WebView package, the
 * person who answers permission dialogs, and the page that calls the plugin through Capacitor's
 * bridge. Its run() is the README's start command:
 *   -Dcalls=FILE   each line a message as the page's native bridge posts it; each answer is printed
 *   -Dmedia=DIR    optional: its image and audio files become the device's media library
 */
package online.syvetia.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import online.syvetia.app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Host {
    private static int nextCallbackId;
    private static String lastSeen;

    @Test
    public void run() throws Exception {
        String media = System.getProperty("media");
        if (media != null) {
            Robolectric.setupContentProvider(MediaLibrary.class, "media");
            for (File file : new File(media).listFiles()) {
                Uri item = addMedia(file);
                if (item != null) System.out.println(item + " " + file.getName());
            }
        }
        MainActivity activity = launch();
        answer(activity, true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            handler(activity).postMessage(line);
            JSONObject answer = answerTo(activity, new JSONObject(line).getString("callbackId"), true);
            System.out.println(answer == null ? "no answer" : answer.toString());
        }
    }

    /** Puts an image or audio file into the device's media library; returns its URI, or null for other files. */
    public static Uri addMedia(File file) {
        String mime = String.valueOf(URLConnection.guessContentTypeFromName(file.getName()));
        Uri collection = mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            : mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
        if (collection == null) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
    }

    /** Sets the device's WebView package and launches MainActivity as Android does. */
    public static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // The WebView package is fixed to this name and version, whatever WebView the device has
        // installed.
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the next permission dialog and answers it; returns the permissions it asked for. */
    public static String[] answer(Activity activity, boolean allow) {
        return until(() -> answerNow(activity, allow));
    }

    private static String[] answerNow(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next == null) return null;
        String[] names = next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Every permission in a dialog gets the same answer, whereas a real dialog can grant
            // some and deny others.
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        shadow.receiveResult(next.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    /** Posts a call to the SyvetiaNative plugin as the page's native bridge does; returns its callbackId. */
    public static String post(MainActivity activity, String method, String options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        handler(activity).postMessage(new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "SyvetiaNative")
            .put("methodName", method)
            .put("options", new JSONObject(options))
            .toString());
        return callbackId;
    }

    /** Posts a call and waits for its answer, answering any permission dialog with Allow. */
    public static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        return answerTo(activity, post(activity, method, options), true);
    }

    /**
     * Waits for what the bridge hands back to the page for callbackId, running the main thread's
     * tasks one at a time; a dialog that appears meanwhile is answered when allow is not null.
     */
    public static JSONObject answerTo(MainActivity activity, String callbackId, Boolean allow) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        return until(() -> {
            if (allow != null) answerNow(activity, allow);
            String js = webView.getLastEvaluatedJavascript();
            if (js == null || js == lastSeen) return null;
            lastSeen = js;
            JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            return callbackId.equals(answer.optString("callbackId")) ? answer : null;
        });
    }

    private static MessageHandler handler(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        return (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    private interface Check<T> {
        T get() throws Exception;
    }

    private static <T> T until(Check<T> check) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (System.currentTimeMillis() < end) {
                T found = check.get();
                if (found != null) return found;
                if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
