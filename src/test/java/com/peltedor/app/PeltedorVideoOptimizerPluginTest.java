/*
 * Drives the video optimizer plugin through the bridge using sparse files in the app's cache.
 * Before each test, giveMemory sets 2 GiB of available memory on the shadow ActivityManager. The
 * tests cover the plugin's answers for a missing or outside path, for small or unreadable videos,
 * and for a transcode that fails, where assertOriginal expects the untouched file back.
 * cleanupOptimizedVideo is checked to delete only "peltedor-optimized-" ".mp4" files directly in
 * the cache.
 */
package com.peltedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class PeltedorVideoOptimizerPluginTest extends BridgeTestCase {

    private File cache;

    @Before
    public void giveMemory() {
        cache = RuntimeEnvironment.getApplication().getCacheDir();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 2 GiB written as 2 × 1024 × 1024 × 1024 bytes.
        memoryInfo.availMem = 2L * 1024L * 1024L * 1024L;
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
    }

    private static File video(File dir, String name, long size) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            // setLength makes a zero-filled file of the exact size without writing any content.
            output.setLength(size);
        }
        return file;
    }

    private JSONObject optimize(File file, int targetHeight) throws Exception {
        JSONObject options = new JSONObject().put("filePath", file.getPath()).put("targetHeight", targetHeight);
        return call("PeltedorVideoOptimizer", "optimizeVideo", options);
    }

    private static void assertOriginal(File file, JSONObject answer) throws Exception {
        JSONObject data = answer.getJSONObject("data");
        // A fallback answer points at the input's absolute path, is marked not optimized, and
        // reports the same length as both size and originalSize.
        assertEquals(file.getAbsolutePath(), data.getString("filePath"));
        assertFalse(data.getBoolean("optimized"));
        assertEquals("application/octet-stream", data.getString("mimeType"));
        assertEquals(file.length(), data.getLong("size"));
        assertEquals(file.length(), data.getLong("originalSize"));
    }

    @Test
    public void optimizeVideoRejectsMissingOrOutsideFiles() throws Exception {
        // An empty path is rejected before any file access.
        JSONObject empty = call("PeltedorVideoOptimizer", "optimizeVideo", new JSONObject().put("filePath", ""));
        assertEquals("A video file is required.", empty.getJSONObject("error").getString("message"));
        // A file in filesDir rather than the cache directory is refused, even though it exists.
        JSONObject outside = optimize(video(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4", 1024), 720);
        assertFalse(outside.getBoolean("success"));
    }

    @Test
    public void optimizeVideoAnswersTheOriginalWhenSmallOrUnreadable() throws Exception {
        // The small file is 1 MiB and the unreadable one is 12 MiB with no metadata; both are
        // expected to come back unchanged.
        File small = video(cache, "small.mp4", 1024L * 1024L);
        assertOriginal(small, optimize(small, 720));
        File unreadable = video(cache, "unreadable.mp4", 12L * 1024L * 1024L);
        assertOriginal(unreadable, optimize(unreadable, 720));
    }

    @Test
    public void optimizeVideoFallsBackToTheOriginalWhenTheTransformerFails() throws Exception {
        File large = video(cache, "large.mp4", 12L * 1024L * 1024L);
        DataSource source = DataSource.toDataSource(activity, Uri.fromFile(large));
        // Registered dimensions and rotation make the file readable as 1920x1080, so the plugin
        // attempts a transcode, which fails on the zero-filled content.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        assertOriginal(large, optimize(large, 720));
        // A failed transcode must leave no "peltedor-optimized-" output behind in the cache.
        String[] outputs = cache.list((dir, name) -> name.startsWith("peltedor-optimized-"));
        assertEquals(0, outputs.length);
    }

    @Test
    public void cleanupOptimizedVideoDeletesOnlyOptimizedOutputs() throws Exception {
        File output = video(cache, "peltedor-optimized-1.mp4", 16);
        JSONObject options = new JSONObject().put("filePath", output.getPath());
        assertTrue(call("PeltedorVideoOptimizer", "cleanupOptimizedVideo", options).getJSONObject("data").getBoolean("deleted"));
        assertFalse(output.exists());
        // A second call on the now-missing eligible file still answers deleted, so repeat cleanups
        // are harmless.
        assertTrue(call("PeltedorVideoOptimizer", "cleanupOptimizedVideo", options).getJSONObject("data").getBoolean("deleted"));
        // An empty path answers deleted=false rather than an error.
        JSONObject empty = call("PeltedorVideoOptimizer", "cleanupOptimizedVideo", new JSONObject().put("filePath", ""));
        assertFalse(empty.getJSONObject("data").getBoolean("deleted"));

        // One file for each rule that blocks cleanup: a name without the prefix, a ".mov"
        // extension, and a location outside the cache.
        File[] ineligible = {
            video(cache, "clip.mp4", 16),
            video(cache, "peltedor-optimized-2.mov", 16),
            video(RuntimeEnvironment.getApplication().getFilesDir(), "peltedor-optimized-3.mp4", 16)
        };
        for (File file : ineligible) {
            JSONObject answer = call("PeltedorVideoOptimizer", "cleanupOptimizedVideo", new JSONObject().put("filePath", file.getPath()));
            assertEquals("The temporary video file is not eligible for cleanup.", answer.getJSONObject("error").getString("message"));
            assertTrue(file.exists());
        }
    }
}
