package org.bradelio.tarv.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short vibrations: a tick for a tap, a double pulse for a like. */
object Haptics {
    private fun vibrate(ctx: Context, effect: VibrationEffect) {
        val v = ctx.getSystemService(Vibrator::class.java) ?: return
        if (v.hasVibrator()) runCatching { v.vibrate(effect) }
    }

    fun tick(ctx: Context) = vibrate(ctx, VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))

    fun like(ctx: Context) =
        vibrate(ctx, VibrationEffect.createWaveform(longArrayOf(0, 30, 60, 45), -1))
}
