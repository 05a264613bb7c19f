/*
 * Plays a short success or error sound as scan feedback, after passing each call on to HapticFx
 * (when haptic is true) and to ScanEcho. Call init before play, because play skips any player that
 * is still null. Calling release frees both players and sets them to null, so a later init builds
 * new ones.
 */
package com.talbelix.tjpz.ui.common

import android.content.Context
import android.media.MediaPlayer
import com.talbelix.tjpz.R

/**
 * 统一声音反馈。
 */
object SoundFx {

    enum class Kind { OK, ERROR, NONE }

    @Volatile
    var enabled: Boolean = true

    @Volatile
    private var okPlayer: MediaPlayer? = null

    @Volatile
    private var errPlayer: MediaPlayer? = null

    fun init(context: Context) {
        if (okPlayer == null) okPlayer = create(context, R.raw.wav_ok)
        if (errPlayer == null) errPlayer = create(context, R.raw.wav_error2)
        HapticFx.init(context)
    }

    private fun create(context: Context, res: Int): MediaPlayer? {
        // runCatching turns a failed creation into null, which playSound then skips.
        return runCatching { MediaPlayer.create(context.applicationContext, res) }.getOrNull()
    }

    fun play(kind: Kind, text: String? = null, haptic: Boolean = true) {
        if (haptic) HapticFx.play(kind)
        // The event is recorded even for NONE and when sound is disabled.
        ScanEcho.record(kind, text)
        when (kind) {
            Kind.OK -> playSound(okPlayer)
            Kind.ERROR -> playSound(errPlayer)
            Kind.NONE -> {}
        }
    }

    fun playOk(text: String? = null, haptic: Boolean = true) = play(Kind.OK, text, haptic)

    fun playError(text: String? = null, haptic: Boolean = true) = play(Kind.ERROR, text, haptic)

    private fun playSound(p: MediaPlayer?) {
        if (!enabled || p == null) return
        runCatching {
            // Pausing and seeking to zero restart the one shared clip, so quick repeats cut off
            // the earlier sound instead of overlapping it.
            if (p.isPlaying) p.pause()
            p.seekTo(0)
            p.start()
        }
    }

    fun release() {
        runCatching { okPlayer?.release() }
        runCatching { errPlayer?.release() }
        // Setting the players to null lets init create new ones after a release.
        okPlayer = null
        errPlayer = null
        HapticFx.release()
    }
}
