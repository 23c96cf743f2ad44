/*
 * Exercises the media picker plugin end to end through the bridge. A test content provider serves
 * a photo and a clip, and pick posts pickMedia, waits for the picker intent, checks its maximum
 * and hands back a chosen result. The answers are checked against the cache copies the plugin
 * makes, including a JPEG poster for the video. The same copies are then passed to cleanupFiles to
 * confirm that only prefixed files directly in the cache directory are removed.
 */
package com.peltedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PeltedorMediaPickerPluginTest extends BridgeTestCase {

    /**
     * CLIP is longer than PHOTO, so each copy's reported size tells the two apart.
     */
    private static final byte[] PHOTO = "photo bytes".getBytes();
    private static final byte[] CLIP = "clip bytes, longer than the photo".getBytes();

    /** Serves "photo(1).jpg" as image/jpeg and "clip.MOV" as application/octet-stream. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A single DISPLAY_NAME column whose value is the decoded last path segment, so
            // "photo(1).jpg" comes back with its parentheses.
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only names ending in ".jpg" get an image type, so the clip is reported as
            // application/octet-stream.
            return uri.getLastPathSegment().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the two known names are served; any other name, such as "missing.jpg", throws
            // FileNotFoundException so the plugin sees an unreadable item.
            byte[] bytes = "photo(1).jpg".equals(uri.getLastPathSegment()) ? PHOTO : "clip.MOV".equals(uri.getLastPathSegment()) ? CLIP : null;
            if (bytes == null) throw new FileNotFoundException("No such media: " + uri);
            try {
                // Each open writes the bytes to a fresh temporary file and hands out a read-only
                // descriptor on it.
                File source = File.createTempFile("source", ".bin");
                Files.write(source.toPath(), bytes);
                if (bytes == CLIP) {
                    // The plugin has made its cache copy by now: give that file a frame of 1920x1080.
                    for (File file : getContext().getCacheDir().listFiles()) {
                        // Matched by the ".MOV" suffix, so the frame is registered at time 250000
                        // for each cached copy of the clip found in the cache directory.
                        if (file.getName().endsWith(".MOV")) {
                            Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
                            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 250000, frame);
                        }
                    }
                }
                return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException error) {
                // Wraps I/O failures as FileNotFoundException, the only checked exception openFile
                // may throw.
                throw new FileNotFoundException(error.getMessage());
            }
        }

        /**
         * Writes are not needed by the plugin's reads, so these return neutral values.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Uri media(String name) {
        // Uri.encode escapes the parentheses in "photo(1).jpg", and getLastPathSegment decodes
        // them back for the provider.
        return Uri.parse("content://com.peltedor.test.media/" + Uri.encode(name));
    }

    /** Calls pickMedia, checks the picker's limit and hands it the given result. */
    private JSONObject pick(int limit, int expectedMax, int resultCode, Intent data) throws Exception {
        String callbackId = post("PeltedorMediaPicker", "pickMedia", new JSONObject().put("limit", limit));
        IntentForResult launched = null;
        // Waits up to 250 polls of 20 ms, about 5 seconds, for the plugin to launch the picker.
        for (int attempt = 0; attempt < 250 && launched == null; attempt += 1) {
            Thread.sleep(20);
            launched = shadowOf(activity).peekNextStartedActivityForResult();
        }
        assertEquals(MediaStore.ACTION_PICK_IMAGES, launched.intent.getAction());
        // An expected maximum of -1 means the extra must be absent: the cases here expect 10 for a
        // limit of 25, 2 for 2, and no extra for 0 or 1.
        assertEquals(expectedMax, launched.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, -1));
        // Delivers the result to the activity, which routes it back to the plugin's pending call.
        shadowOf(activity).receiveResult(launched.intent, resultCode, data);
        return answer(callbackId);
    }

    private static Intent selection(String... names) {
        // The first URI creates the ClipData and the rest are appended, so the order of items
        // follows the order of the names.
        ClipData clipData = ClipData.newRawUri("media", media(names[0]));
        for (int index = 1; index < names.length; index += 1) clipData.addItem(new ClipData.Item(media(names[index])));
        Intent data = new Intent();
        data.setClipData(clipData);
        return data;
    }

    private static void assertCopy(JSONObject file, String suffix, byte[] bytes, String name, String mimeType) throws Exception {
        File copy = new File(file.getString("filePath"));
        // A copy counts only if its name starts with "peltedor-media-" and keeps the source
        // suffix, and its reported size must equal the byte count.
        assertTrue(copy.getName().startsWith("peltedor-media-") && copy.getName().endsWith(suffix));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(name, file.getString("name"));
        assertEquals(mimeType, file.getString("mimeType"));
        assertEquals(bytes.length, file.getLong("size"));
    }

    @Test
    public void pickMediaCopiesTheSelectionAndCleanupFilesDeletesTheCopies() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "com.peltedor.test.media");
        // A limit of 25 is expected to reach the picker as a maximum of 10.
        JSONObject answer = pick(25, 10, Activity.RESULT_OK, selection("photo(1).jpg", "clip.MOV"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONArray files = answer.getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());

        JSONObject photo = files.getJSONObject(0);
        // The reported name expects "photo(1).jpg" with its parentheses turned into underscores.
        assertCopy(photo, ".jpg", PHOTO, "photo_1_.jpg", "image/jpeg");
        assertFalse(photo.has("posterPath"));

        JSONObject clip = files.getJSONObject(1);
        assertCopy(clip, ".MOV", CLIP, "clip.MOV", "application/octet-stream");
        // inJustDecodeBounds reads only the poster's dimensions; a 1920x1080 frame is expected to
        // give 640 on the longer side, e.g. 640x360.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(clip.getString("posterPath"), bounds);
        byte[] poster = Files.readAllBytes(new File(clip.getString("posterPath")).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, which proves the poster is written as JPEG.
        assertTrue(poster[0] == (byte) 0xFF && poster[1] == (byte) 0xD8);
        assertEquals(640, Math.max(bounds.outWidth, bounds.outHeight));

        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Three decoys cleanup must keep: a prefixed file outside the cache, a prefixed file in a
        // cache subdirectory, and an unprefixed file directly in the cache.
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "peltedor-media-outside.jpg");
        File nested = new File(cache, "sub/peltedor-media-nested.jpg");
        File unprefixed = new File(cache, "other.jpg");
        for (File file : new File[] { outside, nested, unprefixed }) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        JSONArray paths = new JSONArray()
            .put(photo.getString("filePath")).put(clip.getString("filePath")).put(clip.getString("posterPath"))
            .put(outside.getPath()).put(nested.getPath()).put(unprefixed.getPath());
        JSONObject cleanup = call("PeltedorMediaPicker", "cleanupFiles", new JSONObject().put("filePaths", paths));
        // Of the six paths, only the photo copy, the clip copy and the poster qualify, giving a
        // count of 3.
        assertEquals(3, cleanup.getJSONObject("data").getInt("deletedCount"));
        assertFalse(new File(photo.getString("filePath")).exists() || new File(clip.getString("posterPath")).exists());
        assertTrue(outside.exists() && nested.exists() && unprefixed.exists());

        // With no filePaths option, cleanupFiles still succeeds and reports zero deletions.
        JSONObject empty = call("PeltedorMediaPicker", "cleanupFiles", new JSONObject());
        assertEquals(0, empty.getJSONObject("data").getInt("deletedCount"));
    }

    @Test
    public void cancelledPickerAnswersNoFiles() throws Exception {
        // A cancelled picker with null data still answers success with an empty files array; a
        // limit of 0 sends no maximum.
        JSONObject answer = pick(0, -1, Activity.RESULT_CANCELED, null);
        assertEquals(0, answer.getJSONObject("data").getJSONArray("files").length());
    }

    @Test
    public void pickMediaKeepsNoMoreThanTheLimit() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "com.peltedor.test.media");
        // With a limit of 1, only the first item is kept, so the unreadable third item does not
        // fail the call.
        JSONObject answer = pick(1, -1, Activity.RESULT_OK, selection("photo(1).jpg", "clip.MOV", "missing.jpg"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(1, answer.getJSONObject("data").getJSONArray("files").length());
    }

    @Test
    public void unreadableSelectionRejectsTheCall() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "com.peltedor.test.media");
        // When an item within the limit cannot be opened, the whole call is rejected with a
        // user-facing message.
        JSONObject answer = pick(2, 2, Activity.RESULT_OK, selection("photo(1).jpg", "missing.jpg"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("Peltedor could not read the selected media. Please try again.", answer.getJSONObject("error").getString("message"));
    }
}
