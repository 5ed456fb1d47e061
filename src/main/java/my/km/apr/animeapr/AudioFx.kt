package my.km.apr.animeapr

import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer

// Ecualizador + refuerzo de diálogo sobre la sesión de audio global 0.
object AudioFx {
    private var equalizer: Equalizer? = null
    private var enhancer: LoudnessEnhancer? = null
    private var bandas: IntArray? = null

    fun soportado(): Boolean = try {
        // A probe that creates and releases at once, so it leaves no effect attached.
        Equalizer(0, 0).release()
        true
    } catch (e: Throwable) {
        false
    }

    fun estaActivo(): Boolean = equalizer != null || enhancer != null

    /** Activa la cadena de efectos neutra. false = dispositivo sin soporte. */
    fun iniciar(): Boolean {
        // Idempotent. A second call keeps the existing effects.
        if (equalizer != null || enhancer != null) return true
        return try {
            val eq = Equalizer(0, 0)
            eq.enabled = true
            equalizer = eq
            bandas = IntArray(eq.numberOfBands.toInt())
            try {
                val le = LoudnessEnhancer(0)
                le.enabled = true
                enhancer = le
            } catch (e: Throwable) {
                enhancer = null // sin refuerzo el EQ sigue activo
            }
            true
        } catch (e: Throwable) {
            // Releases an equalizer created before the failure, so no half-built chain stays
            // behind.
            liberar()
            false
        }
    }

    fun liberar() {
        // Each release has its own try, so one failure does not skip the other or the reset to
        // null.
        try { equalizer?.enabled = false; equalizer?.release() } catch (e: Throwable) {}
        try { enhancer?.enabled = false; enhancer?.release() } catch (e: Throwable) {}
        equalizer = null
        enhancer = null
        bandas = null
    }

    /** Frecuencias centrales (Hz) de cada banda, o null sin EQ activo. */
    fun frecuencias(): IntArray? {
        val eq = equalizer ?: return null
        return try {
            // getCenterFreq returns milliHertz. For example, 60000 becomes 60 Hz.
            IntArray(eq.numberOfBands.toInt()) { eq.getCenterFreq(it.toShort()) / 1000 }
        } catch (e: Throwable) {
            null
        }
    }

    fun nivelBanda(indice: Int, millibels: Int) {
        try {
            val eq = equalizer ?: return
            val n = eq.numberOfBands.toInt()
            // Out-of-range indices are ignored. A millibel value outside Short range wraps on
            // conversion.
            if (indice in 0 until n) eq.setBandLevel(indice.toShort(), millibels.toShort())
        } catch (e: Throwable) {
            // banda no disponible: ignorar
        }
    }

    /** Refuerzo de diálogo hasta 100 (ganancia del LoudnessEnhancer en milibelios: valor * 50). */
    fun refuerzoDialogo(valor: Int) {
        try {
            // Only the upper bound is clamped. 100 gives 5000 mB, and negative values pass through
            // unchanged.
            enhancer?.setTargetGain(valor.coerceAtMost(100) * 50)
        } catch (e: Throwable) {
            // refuerzo no disponible: ignorar
        }
    }
}
