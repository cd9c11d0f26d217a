package online.syvetia.app;

import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Syvetia native bridge exposing the device's MediaStore images and audio
 * to the WebView. Images come back as inline JPEG thumbnails; audio only
 * returns metadata, and the actual bytes are copied into the app cache
 * by getMediaFile.
 */
@CapacitorPlugin(
    name = "SyvetiaNative",
    permissions = {
        @Permission(alias = "images", strings = { "android.permission.READ_MEDIA_IMAGES" }),
        @Permission(alias = "audio",  strings = { "android.permission.READ_MEDIA_AUDIO" }),
        @Permission(alias = "storage", strings = { "android.permission.READ_EXTERNAL_STORAGE" })
    }
)
public class SyvetiaNativePlugin extends Plugin {

    // Set in load() and read by static hooks called from MainActivity. It stays null until the
    // bridge loads the plugin, and until then PiP changes are dropped.
    private static SyvetiaNativePlugin instance;
    /** Opt-in flag: while true, MainActivity enters PiP when the user
     *  leaves the app (set from JS). */
    static volatile boolean pipWanted = false;

    @Override
    public void load() {
        instance = this;
    }

    static void notifyPipChanged(boolean active) {
        if (instance != null) {
            JSObject data = new JSObject();
            data.put("active", active);
            instance.notifyListeners("pipChanged", data);
        }
    }

    // ── Picture-in-Picture ───────────────────────────────────────────────

    @PluginMethod
    public void setPipEnabled(PluginCall call) {
        // A missing or null "enabled" value turns PiP off.
        pipWanted = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        Activity act = getActivity();
        if (act instanceof MainActivity) {
            ((MainActivity) act).updatePipParams();
        }
        call.resolve();
    }

    // ── Permission helpers ───────────────────────────────────────────────

    /** Which runtime permission backs the given kind at the current API level. */
    private String aliasFor(String kind) {
        // From API 33 (TIRAMISU), images and audio have separate permissions. Any kind other than
        // "image" maps to audio. Below 33, both kinds share the storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return "image".equals(kind) ? "images" : "audio";
        }
        return "storage";
    }

    /** True when the OS granted "selected photos only" access (Android 14+).
     *  It counts as usable: the user-selected images can still be read. */
    private boolean partialImagesGranted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            getContext().checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean mediaReadable(String kind) {
        if (getPermissionState(aliasFor(kind)) == PermissionState.GRANTED) return true;
        return "image".equals(kind) && partialImagesGranted();
    }

    // ── getRecentMedia ───────────────────────────────────────────────────

    @PluginMethod
    public void getRecentMedia(PluginCall call) {
        String kind = call.getString("kind", "image");
        if (!mediaReadable(kind)) {
            // The call is held by Capacitor and resumed in mediaPermCallback, which checks again
            // before it queries.
            requestPermissionForAlias(aliasFor(kind), call, "mediaPermCallback");
            return;
        }
        queryMedia(call);
    }

    @PermissionCallback
    private void mediaPermCallback(PluginCall call) {
        if (!mediaReadable(call.getString("kind", "image"))) {
            call.reject("permission_denied");
            return;
        }
        queryMedia(call);
    }

    /** Requests image access again so the user can extend a partial
     *  selection; resolves with whether images are readable afterwards. */
    @PluginMethod
    public void selectMorePhotos(PluginCall call) {
        requestPermissionForAlias("images", call, "morePhotosCallback");
    }

    @PermissionCallback
    private void morePhotosCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", mediaReadable("image"));
        call.resolve(ret);
    }

    /** Runs the MediaStore queries on a background thread. */
    private void queryMedia(PluginCall call) {
        final String kind = call.getString("kind", "image");
        // limit defaults to 60 and offset to 0. The same defaults apply in both queries.
        final int limit = call.getInt("limit", 60);
        final int offset = call.getInt("offset", 0);
        new Thread(() -> {
            try {
                JSArray items = "image".equals(kind)
                    ? queryImages(limit, offset) : queryAudio(limit, offset);
                JSObject ret = new JSObject();
                ret.put("items", items);
                // True when only a user-selected subset of images is accessible.
                ret.put("partial", "image".equals(kind)
                    && getPermissionState("images") != PermissionState.GRANTED
                    && partialImagesGranted());
                call.resolve(ret);
            } catch (Exception e) {
                // Errors on the worker thread reject the call. Without this, the JS promise
                // would never settle.
                call.reject("query_failed: " + e.getMessage());
            }
        }).start();
    }

    private JSArray queryImages(int limit, int offset) throws Exception {
        JSArray out = new JSArray();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED };
        try (Cursor c = getContext().getContentResolver().query(
                collection, proj, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (c == null) return out;
            int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int skipped = 0;
            int taken = 0;
            // Paging walks the cursor and counts skipped images instead of using a SQL OFFSET. With
            // offset 120 and limit 60, images 0–119 are skipped and up to 60 are returned.
            while (c.moveToNext() && taken < limit) {
                long id = c.getLong(idCol);
                String thumb = thumbnailB64(collection, id);
                // An image whose thumbnail fails is dropped before it counts toward offset or
                // limit, so offset counts returned items and the next page starts after this one.
                if (thumb == null) continue;
                if (skipped < offset) { skipped++; continue; }
                JSObject item = new JSObject();
                item.put("id", String.valueOf(id));
                item.put("thumb", thumb);
                out.put(item);
                taken++;
            }
        }
        return out;
    }

    private JSArray queryAudio(int limit, int offset) throws Exception {
        JSArray out = new JSArray();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE
        };
        // Only MP3 and WAV files are listed.
        String sel = MediaStore.Audio.Media.MIME_TYPE + " IN ('audio/mpeg','audio/mp3','audio/wav','audio/x-wav')";
        try (Cursor c = getContext().getContentResolver().query(
                collection, proj, sel, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            if (c == null) return out;
            int idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            int sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int durCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int mimeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
            int skipped = 0;
            int taken = 0;
            // Audio has no per-row failure path, so each page holds exactly min(limit, remaining)
            // rows.
            while (c.moveToNext() && taken < limit) {
                if (skipped < offset) { skipped++; continue; }
                JSObject item = new JSObject();
                item.put("id", String.valueOf(c.getLong(idCol)));
                item.put("name", c.getString(nameCol));
                item.put("size", c.getLong(sizeCol));
                item.put("durationMs", c.getLong(durCol));
                item.put("mime", c.getString(mimeCol));
                out.put(item);
                taken++;
            }
        }
        return out;
    }

    /** A small JPEG data URI for one image. API 29+ decodes/scales natively;
     *  older platforms fall back to the legacy thumbnail cache. */
    private String thumbnailB64(Uri collection, long id) {
        try {
            Bitmap bmp;
            // loadThumbnail scales to fit 256×256. MINI_KIND is the legacy cache size, so output
            // size differs between API levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bmp = getContext().getContentResolver().loadThumbnail(
                    ContentUris.withAppendedId(collection, id),
                    new Size(256, 256), null);
            } else {
                bmp = MediaStore.Images.Thumbnails.getThumbnail(
                    getContext().getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if (bmp == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 70 keeps the inline data URI small. The bitmap is recycled right after
            // encoding because only the bytes are needed.
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            bmp.recycle();
            return "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Returning null on any error makes the caller skip this image instead of failing the
            // whole page.
            return null;
        }
    }

    // ── getMediaFile ─────────────────────────────────────────────────────

    /** Copies the given MediaStore item into the app cache and returns its
     *  path, name, mime type and size. */
    @PluginMethod
    public void getMediaFile(PluginCall call) {
        final String kind = call.getString("kind", "image");
        String idStr = call.getString("id");
        if (idStr == null) { call.reject("missing id"); return; }
        // A non-numeric id throws NumberFormatException here, on the calling thread, before any
        // worker starts.
        final long id = Long.parseLong(idStr);
        new Thread(() -> {
            try {
                // Any kind other than "image" resolves against the audio collection.
                Uri collection = "image".equals(kind)
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Uri item = ContentUris.withAppendedId(collection, id);

                String name = "media";
                String mime = "application/octet-stream";
                String[] proj = new String[] {
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE
                };
                try (Cursor c = getContext().getContentResolver().query(item, proj, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        // Name and mime fall back to "media" and octet-stream only when no row is
                        // found. A row with null columns leaves them null.
                        name = c.getString(0);
                        mime = c.getString(1);
                    }
                }

                // Prefixing with the id keeps two items with the same display name apart. A second
                // copy of the same item overwrites the first.
                File dest = new File(getContext().getCacheDir(), "syvetia_attach_" + id + "_" + name);
                try (InputStream in = getContext().getContentResolver().openInputStream(item);
                     FileOutputStream outS = new FileOutputStream(dest)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // read() returns -1 at the end of the stream. A 0 result would also stop the
                    // loop early.
                    while ((n = in.read(buf)) > 0) {
                        outS.write(buf, 0, n);
                    }
                }

                JSObject ret = new JSObject();
                ret.put("path", dest.getAbsolutePath());
                ret.put("name", name);
                ret.put("mime", mime);
                // The size reported is the copied file's length, not the MediaStore SIZE column.
                ret.put("size", dest.length());
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure in the lookup, open or copy rejects the call with the exception
                // message.
                call.reject("copy_failed: " + e.getMessage());
            }
        }).start();
    }
}
