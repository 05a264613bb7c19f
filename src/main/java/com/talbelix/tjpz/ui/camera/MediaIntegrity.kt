/*
 * Judges whether a photo or video file is clearly broken. isCorrupt checks existence and size
 * first, then reads only the image header bounds or the video duration and applies the two
 * threshold helpers. An exception while checking a photo counts as not broken, but an unreadable
 * video duration becomes null and counts as broken.
 */
package com.talbelix.tjpz.ui.camera

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File

/**
 * 媒体完整性校验。
 *
 * **宽容原则**:只在**明确坏**时判坏(文件不存在/空 → 坏;照片头两维 ≤0 → 坏;视频时长读不到或 ≤0 → 坏)。
 * 校验过程中抛出的异常一律按"不判坏"放行。
 */
object MediaIntegrity {

    private const val TAG = "MediaIntegrity"

    /** 照片头两维是否异常。 */
    fun isPhotoHeadBad(width: Int, height: Int): Boolean = width <= 0 || height <= 0

    /** 视频时长是否异常。[durationMs] 为 null(读不到)或 ≤0 即判坏。 */
    fun isVideoDurationBad(durationMs: Long?): Boolean = durationMs == null || durationMs <= 0L

    /**
     * 该媒体文件是否可明确判「可疑坏文件」。**不存在/空 → 可疑**;
     * 存在且不空:异常先按"不判坏"处理。
     */
    fun isCorrupt(path: String, isVideo: Boolean): Boolean {
        val f = File(path)
        // This runs before any decoding, so missing or zero-byte files never reach the decoders.
        if (!f.exists() || f.length() == 0L) return true   // 不存在/0B:一定可删
        return try {
            if (isVideo) isVideoDurationBad(readVideoDurationMs(path))
            else {
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With bounds-only decoding, only the width and height are filled in. If the
                // header cannot be decoded they are left non-positive, which the check below
                // counts as bad.
                BitmapFactory.decodeFile(path, opts)   // 只解头,不拉像素
                isPhotoHeadBad(opts.outWidth, opts.outHeight)
            }
        } catch (t: Throwable) {
            // **能读就校验,读不了按不判坏**(宽容原则)。
            runCatching { Log.w(TAG, "媒体校验异常（按不判坏处理）: $path", t) }
            false
        }
    }

    /** 读视频时长 ms;元数据缺失或不可读时返回 null。 */
    fun readVideoDurationMs(path: String): Long? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(path)
            // Non-numeric metadata parses to null, just like missing metadata.
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (t: Throwable) {
            runCatching { Log.w(TAG, "视频元数据不可读（判坏）: $path", t) }
            null
        } finally {
            // The retriever is released in every case. The release call is wrapped so its own
            // failure cannot replace the result.
            runCatching { r.release() }
        }
    }
}
