/*
 * Plays scan haptics: init caches the system Vibrator once, and play maps a SoundFx.Kind to a 40
 * ms pulse or to a non-repeating two-pulse waveform. release cancels the vibration and drops the
 * cached Vibrator. Before init, or after release, play does nothing.
 */
package com.talbelix.tjpz.ui.common

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * 扫描触感反馈：成功短振一下，失败连振两下。设备无振动器时静默。
 */
object HapticFx {
    @Volatile
    private var vibrator: Vibrator? = null

    fun init(context: Context) {
        if (vibrator == null) vibrator = context.applicationContext.getSystemService(Vibrator::class.java)
    }

    fun play(kind: SoundFx.Kind) {
        val v = vibrator?.takeIf { it.hasVibrator() } ?: return
        val effect = when (kind) {
            SoundFx.Kind.OK -> VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
            SoundFx.Kind.ERROR -> VibrationEffect.createWaveform(longArrayOf(0, 120, 80, 120), -1)
            SoundFx.Kind.NONE -> return
        }
        runCatching { v.vibrate(effect) }
    }

    fun release() {
        runCatching { vibrator?.cancel() }
        vibrator = null
    }
}
