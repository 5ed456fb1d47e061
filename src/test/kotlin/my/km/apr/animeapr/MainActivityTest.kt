package my.km.apr.animeapr

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import anfitrion.AlmacenClaves
import anfitrion.instalarReproductor
import anfitrion.pulsarBoton
import io.flutter.plugin.common.Respuesta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var actividad: MainActivity
    /**
     * Each entry is [channel, method, argument] in the order it was sent toward Dart;
     * botonesMultimediaLleganADart compares against this list.
     */
    private val aDart = mutableListOf<List<Any?>>()

    @Before
    fun arrancar() {
        AlmacenClaves.instalar()
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Replaces the messenger's hook to Dart, so outgoing calls are recorded instead of
        // delivered.
        actividad.flutterEngine!!.dartExecutor.binaryMessenger.dart = { c, m, a -> aDart += listOf(c, m, a) }
    }

    private fun llamar(canal: String, metodo: String, vararg args: Pair<String, Any?>): Respuesta =
        actividad.flutterEngine!!.dartExecutor.binaryMessenger.enviar(canal, metodo, mapOf(*args))

    /**
     * Fails the test unless the reply has no error code and the method is implemented, then
     * returns the value.
     */
    private fun valor(canal: String, metodo: String, vararg args: Pair<String, Any?>): Any? {
        val r = llamar(canal, metodo, *args)
        assertNull(r.toString(), r.codigo)
        assertTrue(r.implementado)
        return r.valor
    }

    @Test
    fun esTvSegunElModoDeLaInterfaz() {
        assertEquals(false, valor("animeapr/tv", "esTv"))
        // The +television qualifier switches the UI mode, so the same call now answers true; an
        // unknown method must report itself as not implemented rather than as an error.
        RuntimeEnvironment.setQualifiers("+television")
        assertEquals(true, valor("animeapr/tv", "esTv"))
        assertFalse(llamar("animeapr/tv", "otro").implementado)
    }

    @Test
    fun reproductoresOrdenados() {
        // The players are installed in reverse order, which shows that the result is sorted by
        // label, each entry formatted as the label followed by the package in parentheses.
        instalarReproductor(actividad.packageManager, "org.zeta", "Zeta")
        instalarReproductor(actividad.packageManager, "com.alfa", "Alfa")
        assertEquals(listOf("Alfa (com.alfa)", "Zeta (org.zeta)"), valor("animeapr/externo", "reproductores"))
    }

    @Test
    fun abrirConSelectorPorElFileProvider() {
        // Three zero bytes, so the reply can report a size of 3 bytes.
        val video = File(actividad.filesDir, "capitulo.mkv").apply { writeBytes(ByteArray(3)) }
        assertEquals("OK: abierto capitulo.mkv (3 bytes, video/x-matroska)",
            valor("animeapr/externo", "abrir", "ruta" to video.path, "selector" to true))
        // With selector true, a chooser wraps the view intent. The inner intent carries the
        // content URI under the fileprovider authority, the MIME type taken from the .mkv
        // extension, and a read grant so the player can open the file.
        val selector = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        @Suppress("DEPRECATION")
        val intent = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://my.km.apr.animeapr.fileprovider/ficheros/capitulo.mkv"), intent.data)
        assertEquals("video/x-matroska", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun abrirRespondeLosErrores() {
        // A blank path is a call error with a code, whereas a missing, empty or out-of-place file
        // comes back as an ERROR string value.
        assertEquals("SIN_RUTA", llamar("animeapr/externo", "abrir", "ruta" to " ").codigo)
        val falta = File(actividad.filesDir, "no.mp4")
        assertEquals("ERROR: el fichero no esta en ${falta.path}", valor("animeapr/externo", "abrir", "ruta" to falta.path))
        val vacio = File(actividad.filesDir, "vacio.mp4").apply { createNewFile() }
        assertTrue((valor("animeapr/externo", "abrir", "ruta" to vacio.path) as String).startsWith("ERROR: el fichero esta vacio"))
        // A file under cacheDir is expected to be refused with the FileProvider message, while
        // files under filesDir map to the ficheros path shown above.
        val fuera = File(actividad.cacheDir, "fuera.mp4").apply { writeBytes(ByteArray(1)) }
        assertTrue((valor("animeapr/externo", "abrir", "ruta" to fuera.path) as String).startsWith("ERROR: FileProvider no declarado"))
        // None of these failures may start an activity.
        assertNull(shadowOf(actividad).nextStartedActivity)
    }

    @Test
    fun abrirUrlSoloHttpYMailto() {
        assertEquals("OK: abierto https://ejemplo.org", valor("animeapr/externo", "abrirUrl", "url" to "https://ejemplo.org"))
        val intent = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://ejemplo.org"), intent.data)
        // Any other scheme comes back as an ERROR value that names the URL, and a missing url
        // gives the SIN_URL code; neither opens anything.
        assertEquals("ERROR: solo se abren enlaces http(s) o mailto:, no ftp://x", valor("animeapr/externo", "abrirUrl", "url" to "ftp://x"))
        assertEquals("SIN_URL", llamar("animeapr/externo", "abrirUrl").codigo)
        assertNull(shadowOf(actividad).nextStartedActivity)
    }

    @Test
    fun servicioDeDescargasConUnaNotificacionPorClave() {
        val nm = shadowOf(actividad.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val app = RuntimeEnvironment.getApplication()
        // The call only asks Android to start the service. The test therefore builds the service
        // from the recorded start intent and runs onStartCommand itself, which makes key a's
        // notification the foreground one.
        assertEquals(true, valor("animeapr/servicio", "iniciar", "clave" to "a", "titulo" to "Cap 1", "total" to 10))
        val servicio = Robolectric.buildService(ServicioDescargas::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // No total is given for b, so its total is 0 and its bar must be indeterminate.
        valor("animeapr/servicio", "iniciar", "clave" to "b", "titulo" to "Cap 2", "texto" to "Esperando")
        valor("animeapr/servicio", "progreso", "clave" to "a", "hechos" to 4, "total" to 10, "texto" to "4 de 10")
        // Progress for a key that was never started must be ignored and must add no notification.
        valor("animeapr/servicio", "progreso", "clave" to "nunca", "hechos" to 1)
        // Sorting by title keeps the comparison independent of the order in which the notification
        // manager returns notifications.
        fun leer() = nm.allNotifications.map {
            val e = it.extras
            listOf(e.getString("android.title"), e.getString("android.text"), e.getInt("android.progress"),
                e.getInt("android.progressMax"), e.getBoolean("android.progressIndeterminate"))
        }.sortedBy { it[0] as String }
        assertEquals(listOf(listOf("Cap 1", "4 de 10", 4, 10, false), listOf("Cap 2", "Esperando", 0, 0, true)), leer())
        assertEquals("Cap 1", shadowOf(servicio).lastForegroundNotification.extras.getString("android.title"))
        // Stopping a moves the foreground to b instead of stopping the service, so no stop is
        // recorded yet. Stopping b, the last key, clears every notification and stops the service.
        valor("animeapr/servicio", "parar", "clave" to "a")
        assertEquals(listOf(listOf("Cap 2", "Esperando", 0, 0, true)), leer())
        assertEquals("Cap 2", shadowOf(servicio).lastForegroundNotification.extras.getString("android.title"))
        assertNull(shadowOf(app).nextStoppedService)
        valor("animeapr/servicio", "parar", "clave" to "b")
        assertEquals(emptyList<Any>(), leer())
        assertEquals(ServicioDescargas::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun notificacionesYDatosDelDispositivo() {
        assertEquals(true, valor("animeapr/servicio", "notificaciones"))
        // Asking for notifications must request exactly the POST_NOTIFICATIONS runtime permission.
        assertEquals(true, valor("animeapr/servicio", "pedirNotificaciones"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(actividad).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(Build.MODEL, valor("animeapr/servicio", "modelo"))
        assertEquals(35, valor("animeapr/servicio", "sdk"))
        assertEquals(mapOf("version" to "1.0.0", "codigo" to 1L), valor("animeapr/servicio", "version"))
        assertEquals(false, valor("animeapr/servicio", "esBeta"))
    }

    @Test
    fun claveDeDispositivoFirmaYSeBorra() {
        val nonce = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        @Suppress("UNCHECKED_CAST")
        val clave = valor("animeapr/keystore", "generarClave", "nonce" to nonce) as Map<String, Any>
        assertEquals(2, (clave["chain"] as List<*>).size)
        assertEquals("software", clave["nivel"])
        assertEquals(clave["public_key"], valor("animeapr/keystore", "clavePublica"))
        assertEquals(true, valor("animeapr/keystore", "estadoAtestacion"))
        // The signature is checked with plain JCA: the base64 public key is decoded as X.509, and
        // the base64 signature must verify as SHA256withECDSA over the same text.
        val firma = valor("animeapr/keystore", "firmar", "texto" to "hola") as String
        val publica = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(clave["public_key"] as String)))
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(publica); update("hola".toByteArray()); verify(Base64.getDecoder().decode(firma))
        })
        // After deletion there is no public key, the level drops to unattested, and signing fails
        // with the KEYSTORE code.
        valor("animeapr/keystore", "borrarClave")
        assertNull(valor("animeapr/keystore", "clavePublica"))
        assertEquals("unattested", valor("animeapr/keystore", "nivelSeguridad"))
        assertEquals(false, valor("animeapr/keystore", "estadoAtestacion"))
        assertEquals("KEYSTORE", llamar("animeapr/keystore", "firmar", "texto" to "hola").codigo)
    }

    @Test
    fun identidadCifradaSeLeeIgual() {
        val id = valor("animeapr/keystore", "generarIdentidad") as String
        // 48 base64 characters decode to 34 bytes, with the last group padded by ==. A second
        // generarIdentidad must return the same identity, not a new one.
        assertEquals(48, id.length)
        assertEquals(34, Base64.getDecoder().decode(id).size)
        assertEquals(id, valor("animeapr/keystore", "generarIdentidad"))
        assertEquals(id, valor("animeapr/keystore", "leerIdentidad"))
        // A stored value with no dot must read as a null value, not as an error reply.
        actividad.getSharedPreferences("animeapr_seguridad", Context.MODE_PRIVATE).edit()
            .putString("identidad_cifrada", "sin-punto").commit()
        assertNull(valor("animeapr/keystore", "leerIdentidad"))
    }

    @Test
    fun ecualizadorSobreLaSesionGlobal() {
        assertEquals(true, valor("animeapr/audio", "soportado"))
        assertEquals(false, valor("animeapr/audio", "activo"))
        assertEquals(true, valor("animeapr/audio", "iniciar"))
        assertEquals(true, valor("animeapr/audio", "activo"))
        // Five bands are expected while the equalizer is active; after liberar, frecuencias
        // answers null.
        assertEquals(5, (valor("animeapr/audio", "frecuencias") as List<*>).size)
        assertEquals(true, valor("animeapr/audio", "setBanda", "banda" to 1, "millibels" to 300))
        assertEquals(true, valor("animeapr/audio", "setDialogo", "valor" to 150))
        assertEquals(true, valor("animeapr/audio", "liberar"))
        assertEquals(false, valor("animeapr/audio", "activo"))
        assertNull(valor("animeapr/audio", "frecuencias"))
    }

    @Test
    fun brilloVolumenYPantallaEncendida() {
        // A request of 1.5 is clamped to 1, and 0.0 reads back as 0.01, so a zero request does not
        // leave the window fully dark. A null request hands brightness back to the system.
        valor("animeapr/pantalla", "brillo", "valor" to 1.5)
        assertEquals(1f, actividad.window.attributes.screenBrightness)
        valor("animeapr/pantalla", "brillo", "valor" to 0.0)
        assertEquals(0.01, valor("animeapr/pantalla", "brilloActual") as Double, 1e-6)
        valor("animeapr/pantalla", "brillo", "valor" to null)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, actividad.window.attributes.screenBrightness)
        // With no window override, the system setting is read on a 0 to 255 scale: 51 / 255 gives
        // 0.2.
        Settings.System.putInt(actividad.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        assertEquals(0.2, valor("animeapr/pantalla", "brilloActual") as Double, 1e-6)

        assertEquals(true, valor("animeapr/pantalla", "volumen", "valor" to 0.5))
        val audio = actividad.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        val max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
        // The fraction maps to the nearest STREAM_MUSIC step and reads back as step / max. With a
        // max of 15, for example, 0.5 gives round(7.5) = 8 and reads back as 8 / 15, about 0.533.
        assertEquals(Math.round(max * 0.5).toInt(), audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC))
        assertEquals(Math.round(max * 0.5).toDouble() / max, valor("animeapr/pantalla", "volumenActual") as Double, 1e-6)
        assertEquals("SIN_VALOR", llamar("animeapr/pantalla", "volumen").codigo)

        val encendida = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        valor("animeapr/pantalla", "mantener", "activo" to true)
        assertNotEquals(0, actividad.window.attributes.flags and encendida)
        valor("animeapr/pantalla", "mantener", "activo" to false)
        assertEquals(0, actividad.window.attributes.flags and encendida)
    }

    @Test
    fun botonesMultimediaLleganADart() {
        valor("animeapr/media", "activar", "titulo" to "Cap 1", "duracion" to 60000, "reproduciendo" to true)
        // The session is a private field of the activity, so the test reads it by reflection.
        val sesion = ReflectionHelpers.getField<MediaSession>(actividad, "sesionMedia")
        assertTrue(sesion.isActive)
        assertEquals(true, valor("animeapr/media", "actualizar", "reproduciendo" to false, "posicion" to 5000))
        pulsarBoton(sesion, "onPlay")
        pulsarBoton(sesion, "onSeekTo", 30000L)
        // The main looper is drained so the posted session callbacks run before the test checks
        // what reached Dart.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("animeapr/media", "boton", "play"), listOf("animeapr/media", "posicion", 30000L)), aDart)
        valor("animeapr/media", "desactivar")
        assertFalse(sesion.isActive)
    }
}
