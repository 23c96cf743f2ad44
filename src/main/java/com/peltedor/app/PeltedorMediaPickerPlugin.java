/*
 * Lets the web layer pick up to ten images or videos, copies each chosen document into the app
 * cache, and deletes those copies again on request. pickMedia launches the system picker, and
 * handleMediaPickerResult receives its result by the callback name passed to
 * startActivityForResult. The copying, plus a JPEG poster for each video, runs on one shared
 * worker thread and resolves the call with a list of file descriptions. cleanupFiles deletes only
 * files whose names carry the two prefixes this class gives to File.createTempFile.
 */
package com.peltedor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "PeltedorMediaPicker")
public class PeltedorMediaPickerPlugin extends Plugin {

    /**
     * A single thread runs every copy and poster job from every picker result, so jobs run one at
     * a time in the order they arrive.
     */
    private final ExecutorService mediaIoExecutor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void pickMedia(PluginCall call) {
        int limit = requestedLimit(call);

        final Intent intent;
        // From API 33 the photo picker honours the limit; it rejects a maximum of 1, so a single
        // pick gets no maximum. The older document picker gets only an allow-multiple flag, so the
        // cap is applied again when the result is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (limit > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, limit);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // The string must match the name of the @ActivityCallback method below, or the result is
        // never delivered.
        startActivityForResult(call, intent, "handleMediaPickerResult");
    }

    @PluginMethod
    public void cleanupFiles(PluginCall call) {
        JSArray filePaths = call.getArray("filePaths");
        if (filePaths == null) {
            JSObject ret = new JSObject();
            ret.put("deletedCount", 0);
            call.resolve(ret);
            return;
        }

        File cacheDir;
        int deletedCount = 0;
        try {
            cacheDir = getContext().getCacheDir().getCanonicalFile();
            // Each path is checked and deleted on its own, so one bad entry does not stop the
            // rest.
            for (int index = 0; index < filePaths.length(); index += 1) {
                try {
                    String filePath = filePaths.getString(index);
                    if (filePath == null || filePath.trim().isEmpty()) continue;
                    // Canonicalising resolves ".." and symbolic links before the parent check, so
                    // a path such as cache/sub/../x is compared as cache/x.
                    File candidate = new File(filePath).getCanonicalFile();
                    File parent = candidate.getParentFile();
                    String name = candidate.getName();
                    boolean isTemporaryName = name.startsWith("peltedor-media-") ||
                        name.startsWith("peltedor-video-poster-");
                    // The parent must equal the cache directory itself, not a subfolder. A file is
                    // counted only if delete() returns true.
                    if (
                        parent != null
                        && parent.equals(cacheDir)
                        && isTemporaryName
                        && candidate.isFile()
                        && candidate.delete()
                    ) {
                        deletedCount += 1;
                    }
                } catch (Exception ignored) {
                    // A malformed or inaccessible path is safer to leave untouched than deleted.
                }
            }
        } catch (Exception error) {
            // Reached only when the cache directory itself cannot be canonicalised.
            call.reject("Could not access Peltedor media cache.", error);
            return;
        }

        JSObject ret = new JSObject();
        ret.put("deletedCount", deletedCount);
        call.resolve(ret);
    }

    @ActivityCallback
    private void handleMediaPickerResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // A cancelled picker resolves with an empty list rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject ret = new JSObject();
            ret.put("files", new JSArray());
            call.resolve(ret);
            return;
        }

        Intent data = result.getData();
        final List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        // Multiple selections arrive as ClipData and a single one as getData(). At most the limit
        // that pickMedia clamped is kept.
        int limit = requestedLimit(call);
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount() && uris.size() < limit; index += 1) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        // The selected documents are copied on the single worker thread, in selection order.
        mediaIoExecutor.execute(() -> {
            // Any failure on any URI rejects the whole call, so the caller receives none of the
            // files.
            try {
                ContentResolver resolver = getContext().getContentResolver();
                JSArray files = new JSArray();

                for (Uri uri : uris) {
                    String name = queryDisplayName(resolver, uri);
                    String mimeType = resolver.getType(uri);
                    if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";

                    // The cache file keeps the sanitised name's extension as its suffix; for
                    // example, "clip.MOV" gives peltedor-media-<random>.MOV.
                    File cachedFile = File.createTempFile(
                        "peltedor-media-",
                        suffixFor(name),
                        getContext().getCacheDir()
                    );

                    // Try-with-resources closes both streams even when the null check below
                    // throws.
                    try (InputStream input = resolver.openInputStream(uri);
                        FileOutputStream output = new FileOutputStream(cachedFile)) {
                        if (input == null) throw new IllegalStateException("Could not open selected media.");
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }

                    JSObject file = new JSObject();
                    file.put("filePath", cachedFile.getAbsolutePath());
                    file.put("name", name);
                    file.put("mimeType", mimeType);
                    // The size is the byte count actually copied, not a size reported by the
                    // provider.
                    file.put("size", cachedFile.length());

                    // A video is recognised either by MIME type or, case-insensitively, by a known
                    // video extension, so "clip.MOV" sent as application/octet-stream still gets a
                    // poster.
                    boolean isVideo = mimeType.startsWith("video/") || name.matches("(?i).*\\.(mp4|mov|m4v|mkv|avi|webm|ogv|3gp|3g2)$");
                    if (isVideo) {
                        File posterFile = createVideoPoster(cachedFile);
                        // A poster that failed or came out empty is left out, and posterPath is
                        // then absent from the entry.
                        if (posterFile != null && posterFile.isFile() && posterFile.length() > 0) {
                            file.put("posterPath", posterFile.getAbsolutePath());
                        }
                    }

                    files.put(file);
                }

                JSObject ret = new JSObject();
                ret.put("files", files);
                call.resolve(ret);
            } catch (Exception error) {
                call.reject("Peltedor could not read the selected media. Please try again.", error);
            }
        });
    }

    /**
     * Returns a JPEG of one early frame no larger than 640 px on its longest edge, or null on any
     * failure. The finally block recycles the bitmaps and releases the retriever on every path.
     */
    private File createVideoPoster(File videoFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        Bitmap resized = null;
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            // Takes the sync frame nearest 250000 µs (0.25 s) and falls back to time 0 when none
            // is found there.
            frame = retriever.getFrameAtTime(250000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;

            int maxEdge = 640;
            // Scales by the longest edge and never enlarges; for example, 1920x1080 gives a scale
            // of 0.333 and a 640x360 poster, while 600x400 stays as it is.
            float scale = Math.min(1f, (float) maxEdge / Math.max(frame.getWidth(), frame.getHeight()));
            Bitmap output = frame;
            if (scale < 1f) {
                int width = Math.max(1, Math.round(frame.getWidth() * scale));
                int height = Math.max(1, Math.round(frame.getHeight() * scale));
                resized = Bitmap.createScaledBitmap(frame, width, height, true);
                output = resized;
            }

            File poster = File.createTempFile("peltedor-video-poster-", ".jpg", getContext().getCacheDir());
            try (FileOutputStream posterOutput = new FileOutputStream(poster)) {
                output.compress(Bitmap.CompressFormat.JPEG, 82, posterOutput);
                posterOutput.flush();
            }
            return poster;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (resized != null && !resized.isRecycled()) resized.recycle();
            if (frame != null && !frame.isRecycled()) frame.recycle();
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Clamps the requested count to 1..10; for example, 25 becomes 10 and 0 becomes 1. */
    private int requestedLimit(PluginCall call) {
        return Math.max(1, Math.min(call.getInt("limit", 10), 10));
    }

    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        String displayName = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) displayName = cursor.getString(index);
            }
        } catch (Exception ignored) {
            // A missing display name should not prevent an otherwise valid file from being opened.
        }
        // Without a usable display name, a fallback name with a .mp4 or .jpg extension is built
        // from the MIME type so that suffixFor still finds an extension.
        if (displayName == null || displayName.trim().isEmpty()) {
            String mimeType = resolver.getType(uri);
            displayName = "peltedor-media" + (mimeType != null && mimeType.startsWith("video/") ? ".mp4" : ".jpg");
        }
        // Any character other than ASCII letters, digits, dot, underscore, space or hyphen becomes
        // "_"; for example, "photo(1).jpg" becomes "photo_1_.jpg".
        return displayName.replaceAll("[^A-Za-z0-9._ -]", "_");
    }

    /**
     * Accepts the last extension only if it is alphanumeric and at most 10 characters including
     * the dot; for example, "a.jpeg" gives ".jpeg", while "a." or "a" give ".media".
     */
    private String suffixFor(String displayName) {
        int dotIndex = displayName.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex < displayName.length() - 1) {
            String suffix = displayName.substring(dotIndex);
            if (suffix.length() <= 10 && suffix.matches("\\.[A-Za-z0-9]+")) return suffix;
        }
        return ".media";
    }
}
