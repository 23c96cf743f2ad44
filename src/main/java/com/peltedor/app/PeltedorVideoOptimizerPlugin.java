/*
 * Re-encodes a cached video to H.264/AAC at 480 or 720 lines when that is worthwhile, and
 * otherwise hands back the original. optimizeVideo checks path, size, free memory and source
 * height first; then a Media3 Transformer runs asynchronously while the call is kept alive until
 * its listener resolves it. Almost every outcome resolves through result(), so callers learn from
 * the "optimized" flag whether to upload the new file or the original. cleanupOptimizedVideo
 * deletes only the peltedor-optimized-*.mp4 outputs that this flow creates.
 */
package com.peltedor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "PeltedorVideoOptimizer")
public class PeltedorVideoOptimizerPlugin extends Plugin {

    @PluginMethod
    public void optimizeVideo(PluginCall call) {
        String filePath = call.getString("filePath", "");
        // Any requested height of 480 or less maps to 480 and everything else maps to 720; for
        // example, 360 gives 480 and 1080 gives 720.
        int targetHeight = call.getInt("targetHeight", 720) <= 480 ? 480 : 720;
        if (filePath == null || filePath.trim().isEmpty()) {
            call.reject("A video file is required.");
            return;
        }

        final File cacheDir = getContext().getCacheDir();
        File source = new File(filePath).getAbsoluteFile();
        try {
            // The trailing separator stops a sibling directory such as "cache2" from passing the
            // prefix test. Unlike the picker's cleanup, subfolders of the cache are accepted here.
            String cacheRoot = cacheDir.getCanonicalPath() + File.separator;
            if (!source.getCanonicalPath().startsWith(cacheRoot) || !source.isFile() || !source.canRead()) {
                call.reject("The selected video is not available in Peltedor's temporary media storage.");
                return;
            }

            final long originalSize = source.length();
            // Small files are returned untouched. At 480 the threshold is 5 MiB + 1 byte, so a
            // file of exactly 5 MiB is skipped; at 720 an 8 MiB file is skipped and a 12 MiB one
            // is encoded.
            long compactThreshold = targetHeight <= 480 ? 5L * 1024L * 1024L + 1L : 12L * 1024L * 1024L;
            if (originalSize < compactThreshold) {
                call.resolve(result(source, originalSize, originalSize, false));
                return;
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                // Skips encoding when the system reports low memory or less than 384 MiB
                // available.
                if (memoryInfo.lowMemory || memoryInfo.availMem < 384L * 1024L * 1024L) {
                    call.resolve(result(source, originalSize, originalSize, false));
                    return;
                }
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int sourceHeight;
            try {
                retriever.setDataSource(getContext(), Uri.fromFile(source));
                // A missing metadata key makes parseInt throw, and that throw is caught below as
                // an inspection failure.
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int renderedHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // For rotation 90 or 270 the stored width is the displayed height; for example, a
                // 1920x1080 stream rotated 90 has a displayed height of 1920.
                sourceHeight = rotation == 90 || rotation == 270 ? width : renderedHeight;
            } catch (Exception metadataError) {
                Log.w("PeltedorVideoOptimizer", "Could not inspect source dimensions; original will be uploaded.", metadataError);
                call.resolve(result(source, originalSize, originalSize, false));
                return;
            } finally {
                retriever.release();
            }

            if (sourceHeight <= 0) {
                call.resolve(result(source, originalSize, originalSize, false));
                return;
            }

            // Never upscales: a 360-line source with a 720 target stays at 360.
            int effectiveTargetHeight = Math.min(targetHeight, sourceHeight);

            final File output = File.createTempFile("peltedor-optimized-", ".mp4", cacheDir);
            // createTempFile has already created an empty file; it is removed so the Transformer
            // writes the output fresh at that path.
            if (output.exists() && !output.delete()) {
                call.reject("Could not prepare temporary video output.");
                return;
            }

            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(source));
            // The first list holds audio processors and stays empty; the second holds the video
            // effect that scales to the height while keeping the aspect ratio.
            Effects effects = new Effects(
                Collections.emptyList(),
                Collections.singletonList(Presentation.createForHeight(effectiveTargetHeight))
            );
            EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(mediaItem)
                .setEffects(effects)
                .build();

            // Bitrates follow the requested tier, not the effective height, so a 360-line source
            // asked for 720 is still encoded at 2.5 Mbps.
            int videoBitrate = targetHeight <= 480 ? 650_000 : 2_500_000;
            int audioBitrate = targetHeight <= 480 ? 96_000 : 128_000;
            DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(getContext())
                .setRequestedVideoEncoderSettings(
                    new VideoEncoderSettings.Builder()
                        .setBitrate(videoBitrate)
                        .build()
                )
                .setRequestedAudioEncoderSettings(
                    new AudioEncoderSettings.Builder()
                        .setBitrate(audioBitrate)
                        .build()
                )
                .build();

            Transformer transformer = new Transformer.Builder(getContext())
                .setEncoderFactory(encoderFactory)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(new Transformer.Listener() {
                    // Ensures that only the first of onCompleted or onError resolves the call.
                    private final AtomicBoolean completed = new AtomicBoolean(false);

                    @Override
                    public void onCompleted(Composition composition, ExportResult exportResult) {
                        if (!completed.compareAndSet(false, true)) return;
                        long optimizedSize = output.length();
                        // The optimized file is used only if it is at least 8% smaller than the original.
                        boolean usable = output.isFile() && optimizedSize > 0 && optimizedSize < originalSize * 0.92;
                        if (!usable) {
                            output.delete();
                            // Keep-alive is cleared before resolving so the saved call is released
                            // once it has answered.
                            call.setKeepAlive(false);
                            call.resolve(result(source, originalSize, originalSize, false));
                            return;
                        }
                        call.setKeepAlive(false);
                        call.resolve(result(output, optimizedSize, originalSize, true));
                    }

                    @Override
                    public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                        if (!completed.compareAndSet(false, true)) return;
                        output.delete();
                        Log.w("PeltedorVideoOptimizer", "Video optimization failed; original will be uploaded.", exportException);
                        call.setKeepAlive(false);
                        call.resolve(result(source, originalSize, originalSize, false));
                    }
                })
                .build();

            // The call stays alive until the listener resolves it.
            call.setKeepAlive(true);
            transformer.start(editedMediaItem, output.getAbsolutePath());
        } catch (Exception error) {
            Log.w("PeltedorVideoOptimizer", "Could not start video optimization; original will be uploaded.", error);
            call.setKeepAlive(false);
            // Falls back to the original; the sizes are 0 if the source has disappeared meanwhile.
            call.resolve(result(source, source.exists() ? source.length() : 0L, source.exists() ? source.length() : 0L, false));
        }
    }

    @PluginMethod
    public void cleanupOptimizedVideo(PluginCall call) {
        String filePath = call.getString("filePath", "");
        if (filePath == null || filePath.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("deleted", false);
            call.resolve(ret);
            return;
        }

        try {
            File cacheDir = getContext().getCacheDir();
            File target = new File(filePath).getAbsoluteFile();
            String cacheRoot = cacheDir.getCanonicalPath() + File.separator;
            if (
                !target.getCanonicalPath().startsWith(cacheRoot)
                || !target.getName().startsWith("peltedor-optimized-")
                || !target.getName().endsWith(".mp4")
            ) {
                call.reject("The temporary video file is not eligible for cleanup.");
                return;
            }
            // A file that is already gone counts as deleted.
            boolean deleted = !target.exists() || target.delete();
            JSObject ret = new JSObject();
            ret.put("deleted", deleted);
            call.resolve(ret);
        } catch (Exception error) {
            Log.w("PeltedorVideoOptimizer", "Could not clean up temporary optimized video.", error);
            JSObject ret = new JSObject();
            ret.put("deleted", false);
            call.resolve(ret);
        }
    }

    private JSObject result(File file, long size, long originalSize, boolean optimized) {
        JSObject ret = new JSObject();
        ret.put("filePath", file.getAbsolutePath());
        // The original is always labelled application/octet-stream, even though it is a video.
        ret.put("mimeType", optimized ? "video/mp4" : "application/octet-stream");
        ret.put("size", size);
        ret.put("originalSize", originalSize);
        ret.put("optimized", optimized);
        return ret;
    }
}
