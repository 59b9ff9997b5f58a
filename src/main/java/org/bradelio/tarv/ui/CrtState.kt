package org.bradelio.tarv.ui

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer

/**
 * The CRT look's clock and glitch: [time] runs in seconds (the screen's frame loop calls [tick]),
 * [fire] starts a tear of some strength that fades at [decay] per second, [warp] bends the picture
 * like a curved tube and [pulse] is a short flash.
 */
@Stable
class CrtState {
    var time by mutableFloatStateOf(0f); private set
    var strength by mutableFloatStateOf(0f); private set
    private var decay = 1f
    var warp by mutableStateOf(false)

    fun fire(strength: Float, decay: Float = 1f) {
        this.strength = maxOf(this.strength, strength)
        this.decay = decay
    }

    fun pulse() = fire(4f, 2f)

    /** Advance the clock by [dt] seconds; the tear fades exponentially. */
    fun tick(dt: Float) {
        time += dt
        strength = if (strength < 0.01f) 0f else strength * (1f - minOf(1f, decay * dt * 4f))
    }
}

/** Preset names that look best with the tube warp on. */
object CrtPresets {
    val ON_WARP: Set<String> = setOf("Tunnel", "Vortex")
}

/** The CRT shader (AGSL): scan lines, an optional barrel warp and a sideways tear. */
const val CRT_AGSL = """
uniform shader content;
uniform float2 size;
uniform float time;
uniform float strength;
uniform float warp;
half4 main(float2 p) {
    float2 uv = p / size;
    float2 c = uv - 0.5;
    float2 w = mix(uv, 0.5 + c * (1.0 + 0.12 * dot(c, c)), warp);
    float tear = strength * 0.003 * sin(time * 37.0 + w.y * 80.0);
    half4 col = content.eval((w + float2(tear, 0.0)) * size);
    float scan = 0.9 + 0.1 * sin(p.y * 3.14159);
    return half4(col.rgb * scan, col.a);
}
"""

/** Draws this node through [shader] (built from [CRT_AGSL]) driven by [crt]. */
fun Modifier.crt(crt: CrtState, shader: RuntimeShader): Modifier = graphicsLayer {
    shader.setFloatUniform("size", size.width.coerceAtLeast(1f), size.height.coerceAtLeast(1f))
    shader.setFloatUniform("time", crt.time)
    shader.setFloatUniform("strength", crt.strength)
    shader.setFloatUniform("warp", if (crt.warp) 1f else 0f)
    renderEffect = RenderEffect.createRuntimeShaderEffect(shader, "content").asComposeRenderEffect()
}
