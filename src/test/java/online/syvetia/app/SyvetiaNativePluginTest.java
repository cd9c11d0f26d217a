/*
 * Robolectric tests of the SyvetiaNative plugin's media methods: getRecentMedia, selectMorePhotos
 * and getMediaFile. Before each test, MediaLibrary is registered for the "media" authority, the
 * activity is launched and its start permissions are granted. Helpers write real files into a
 * temporary folder and insert them through Host.addMedia. MediaLibrary takes each row's date_added
 * from the file's modification time, which lets a test set the order the plugin must sort by.
 * Answers are unwrapped by data or error, which fail the test when the success flag is not the one
 * expected.
 */
package online.syvetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import online.syvetia.app.stubs.Host;
import online.syvetia.app.stubs.MediaLibrary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyvetiaNativePluginTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void launch() {
        // Registered before launch, so the plugin's content resolver queries reach this provider.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        activity = Host.launch();
        // Settles the start dialog, so any later dialog that Host.answer sees belongs to the
        // plugin.
        Host.answer(activity, true);
    }

    /** Puts a file into the device's media library; returns its id. */
    private String add(String name, byte[] bytes, long modifiedSeconds) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        // setLastModified takes milliseconds and MediaLibrary divides by 1000, so 1_000 here
        // becomes a date_added of 1000 seconds.
        file.setLastModified(modifiedSeconds * 1000);
        // The last segment of the returned content URI is the row id, the id the plugin reports.
        return Host.addMedia(file).getLastPathSegment();
    }

    private String addImage(String name, int color, long modifiedSeconds) throws Exception {
        // A solid single-colour bitmap, so the centre pixel of any thumbnail made from it shows
        // that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return add(name, png.toByteArray(), modifiedSeconds);
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // The whole answer is the assertion message, so a failure shows what came back.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Asks for a page of recent media and checks that it lists exactly the given ids, in order. */
    private JSONObject page(String options, String... ids) throws Exception {
        // Host.call grants any permission dialog that appears while waiting.
        JSONObject page = data(Host.call(activity, "getRecentMedia", options));
        JSONArray items = page.getJSONArray("items");
        assertEquals(ids.length, items.length());
        // Items are compared by position, which checks the order as well as the set.
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], items.getJSONObject(i).getString("id"));
        return page;
    }

    @Test
    public void recentImagesAreNewestFirstPagedWithThumbnailsOfTheirFiles() throws Exception {
        // Inserted out of date order (1000, 3000, 2000), so newest-first must come from the dates:
        // blue, green, red.
        String red = addImage("red.png", Color.RED, 1_000);
        String blue = addImage("blue.png", Color.BLUE, 3_000);
        String green = addImage("green.png", Color.GREEN, 2_000);

        // With limit 2 the first page holds blue and green; it is not partial because full image
        // access was granted.
        JSONObject page = page("{\"kind\":\"image\",\"limit\":2}", blue, green);
        assertFalse(page.getBoolean("partial"));
        String thumb = page.getJSONArray("items").getJSONObject(0).getString("thumb");
        assertTrue(thumb.startsWith("data:image/jpeg;base64,"));
        // The Base64 payload starts after the comma of the data URL prefix.
        byte[] jpeg = Base64.decode(thumb.substring(thumb.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = decoded.getPixel(decoded.getWidth() / 2, decoded.getHeight() / 2);
        // JPEG is lossy, so the colour is checked within bounds instead of for exact equality.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
        // Offset 2 skips blue and green, leaving only red.
        page("{\"kind\":\"image\",\"limit\":2,\"offset\":2}", red);
    }

    @Test
    public void recentAudioListsOnlyMp3AndWavNewestFirstPaged() throws Exception {
        // One second of 8 kHz, 8-bit mono sound: a byte rate of 8000 and 8000 bytes of data.
        byte[] wav = new byte[44 + 8000];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Little-endian header: RIFF and the file length minus 8, then WAVE with the fmt chunk
        // (size 16, PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits),
        // then a data chunk of 8000 bytes.
        header.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
            .putShort((short) 8).put("data".getBytes()).putInt(8000);
        // Zero bytes are no WAV header, so MediaLibrary records a duration of 0 for this song.
        String song = add("song.mp3", new byte[1234], 1_000);
        String voice = add("voice.wav", wav, 2_000);
        // The newest of the three, yet it must not be listed: only mp3 and wav count.
        add("other.ogg", new byte[10], 3_000);

        JSONArray items = page("{\"kind\":\"audio\"}", voice, song).getJSONArray("items");
        JSONObject first = items.getJSONObject(0);
        assertEquals("voice.wav", first.getString("name"));
        assertEquals(wav.length, first.getLong("size"));
        // MediaLibrary derives it from the header as 8000 data bytes × 1000 / byte rate 8000 =
        // 1000 ms.
        assertEquals(1000, first.getLong("durationMs"));
        assertEquals("audio/x-wav", first.getString("mime"));
        assertEquals("audio/mpeg", items.getJSONObject(1).getString("mime"));
        // Limit 1 with offset 1 skips voice and returns only song.
        page("{\"kind\":\"audio\",\"limit\":1,\"offset\":1}", song);
    }

    @Test
    public void deniedImagesAskThenReject() throws Exception {
        addImage("red.png", Color.RED, 1_000);
        // Posted without waiting, so the dialog the call raises can be denied before its answer is
        // read.
        String call = Host.post(activity, "getRecentMedia", "{\"kind\":\"image\"}");
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, Host.answer(activity, false));
        // A null allow answers no further dialog, so the denial above decides the result.
        assertEquals("permission_denied", error(Host.answerTo(activity, call, null)));
    }

    @Test
    public void selectedPhotosOnlyAreListedAsPartial() throws Exception {
        // Only the user-selected photos permission is held, the case where the library is readable
        // in part.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        String red = addImage("red.png", Color.RED, 1_000);
        // With null no dialog is answered, so the result rests on the selected-photos grant alone
        // and must be marked partial.
        JSONObject page = data(Host.answerTo(activity,
            Host.post(activity, "getRecentMedia", "{\"kind\":\"image\"}"), null));
        assertTrue(page.getBoolean("partial"));
        assertEquals(red, page.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void selectMorePhotosSaysWhetherImagesAreReadableAfterTheAnswer() throws Exception {
        // The first call asks for READ_MEDIA_IMAGES and is refused, so it reports ok false.
        String call = Host.post(activity, "selectMorePhotos", "{}");
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, Host.answer(activity, false)[0]);
        assertFalse(data(Host.answerTo(activity, call, null)).getBoolean("ok"));
        // Host.call allows the dialog this time, so images become readable and ok is true.
        assertTrue(data(Host.call(activity, "selectMorePhotos", "{}")).getBoolean("ok"));
    }

    @Test
    public void mediaFileIsCopiedIntoTheCacheOrRejected() throws Exception {
        byte[] bytes = "ID3 some sound".getBytes();
        String id = add("song.mp3", bytes, 1_000);

        JSONObject copy = data(Host.call(activity, "getMediaFile", "{\"kind\":\"audio\",\"id\":\"" + id + "\"}"));
        File path = new File(copy.getString("path"));
        // The copy goes into the cache directory as syvetia_attach_ followed by the id, an
        // underscore and the original name.
        assertEquals(new File(activity.getCacheDir(), "syvetia_attach_" + id + "_song.mp3"), path);
        assertArrayEquals(bytes, Files.readAllBytes(path.toPath()));
        assertEquals("song.mp3", copy.getString("name"));
        assertEquals("audio/mpeg", copy.getString("mime"));
        assertEquals(bytes.length, copy.getLong("size"));

        // Without an id the call fails before any file is touched.
        assertEquals("missing id", error(Host.call(activity, "getMediaFile", "{\"kind\":\"audio\"}")));
        // No image row has id 99, so MediaLibrary.openFile throws FileNotFoundException and the
        // plugin reports a copy_failed message.
        assertTrue(error(Host.call(activity, "getMediaFile", "{\"kind\":\"image\",\"id\":\"99\"}"))
            .startsWith("copy_failed"));
    }
}
