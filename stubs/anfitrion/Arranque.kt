// THE START, a stand-in for the device and the Dart side: Android here is Robolectric. It puts the
// keystore stand-in in place, launches MainActivity, reads the calls file named by -Dllamadas (one a
// line: <channel> <method> [JSON arguments]; blank and # lines skipped; $FILES is the app's files
// directory), sends each on the stand-in messenger and prints the reply. Lines beginning "sistema" do
// the system's part. It prints what Kotlin sends to Dart, the activities the app starts, and runs the
// services it starts, as Android would. Run by the README's start command, not by the test command.
package anfitrion

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.os.Looper
import android.view.WindowManager
import my.km.apr.animeapr.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Arranque {
    private lateinit var actividad: MainActivity
    private val servicios = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun arrancar() {
        AlmacenClaves.instalar()
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mensajero = actividad.flutterEngine!!.dartExecutor.binaryMessenger
        mensajero.dart = { canal, metodo, args -> println("  a Dart: $canal $metodo $args") }
        for (crudo in File(System.getProperty("llamadas")).readLines()) {
            val linea = crudo.trim().replace("\$FILES", actividad.filesDir.path)
            if (linea.isEmpty() || linea.startsWith("#")) continue
            println("> $linea")
            val partes = linea.split(" ", limit = 3)
            if (partes[0] == "sistema") sistema(partes.getOrElse(1) { "" }, partes.getOrElse(2) { "" })
            else {
                val json = partes.getOrNull(2)?.let { JSONObject(it) }
                val args = json?.keys()?.asSequence()?.associateWith { json.get(it).takeIf { v -> v != JSONObject.NULL } }
                println("  respuesta: ${mensajero.enviar(partes[0], partes.getOrElse(1) { "" }, args)}")
            }
            shadowOf(Looper.getMainLooper()).idle()
            android()
        }
    }

    // What Android does unasked: it starts the activities and runs the services the app asks for.
    private fun android() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            var i = shadowOf(app).nextStartedActivity ?: break
            // No chooser is shown and nothing is launched: only the wrapped intent is printed.
            // Android, by contrast, would show the choice and start the player that was picked.
            val selector = i.action == Intent.ACTION_CHOOSER
            @Suppress("DEPRECATION")
            if (selector) i = i.getParcelableExtra(Intent.EXTRA_INTENT)!!
            val lectura = i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
            println("  actividad: ${i.action} ${i.data} ${i.type}" +
                (if (selector) " (selector)" else "") + (if (lectura) " (permiso de lectura)" else ""))
        }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val nombre = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val s = servicios.getOrPut(nombre) {
                println("  servicio creado: $nombre")
                Robolectric.buildService(Class.forName(nombre) as Class<Service>, i).create()
            }
            // Flags are always 0 and startId always 1 here, unlike Android, which gives each start
            // request its own new startId.
            s.withIntent(i).startCommand(0, 1)
            if (shadowOf(s.get()).isStoppedBySelf) parar(nombre)
        }
        while (true) parar(shadowOf(app).nextStoppedService?.component?.className ?: break)
    }

    private fun parar(nombre: String) {
        servicios.remove(nombre)?.destroy() ?: return
        println("  servicio parado: $nombre")
    }

    private fun sistema(orden: String, resto: String) {
        val pm = actividad.packageManager
        val p = resto.split(" ", limit = 2)
        when (orden) {
            "tv" -> RuntimeEnvironment.setQualifiers("+television")
            "reproductor" -> instalarReproductor(pm, p[0], p[1])
            "fichero" -> File(p[0]).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(p[1].toInt()))
            "boton" -> {
                val sesion = ReflectionHelpers.getField<MediaSession?>(actividad, "sesionMedia")
                if (sesion?.isActive != true) return println("  no hay sesion multimedia activa")
                val metodo = mapOf("play" to "onPlay", "pause" to "onPause", "siguiente" to "onNext", "anterior" to "onPrevious",
                    "buscar" to "onSeekTo")[p[0]] ?: return println("  boton desconocido: ${p[0]}")
                pulsarBoton(sesion, metodo, *listOfNotNull(p.getOrNull(1)?.toLong()).toLongArray())
            }
            "barra" -> {
                val nm = actividad.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                for (n in shadowOf(nm).allNotifications) {
                    val e = n.extras
                    println("  notificacion: ${e.getString("android.title")} | ${e.getString("android.text")} | " +
                        if (e.getBoolean("android.progressIndeterminate")) "indeterminado"
                        else "${e.getInt("android.progress")} de ${e.getInt("android.progressMax")}")
                }
            }
            "pantalla" -> {
                val lp = actividad.window.attributes
                println("  brillo de la ventana: ${lp.screenBrightness}, pantalla encendida: " +
                    (lp.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0))
            }
            else -> println("  orden de sistema desconocida: $orden")
        }
    }
}

// The system's part, shared with the tests: an installed app whose activity opens video/* from
// content: and file: URIs, as players declare it.
fun instalarReproductor(pm: PackageManager, paquete: String, nombre: String) {
    val cn = ComponentName(paquete, "$paquete.Reproductor")
    shadowOf(pm).installPackage(PackageInfo().apply {
        packageName = paquete
        applicationInfo = ApplicationInfo().apply { packageName = paquete; nonLocalizedLabel = nombre }
    })
    shadowOf(pm).addActivityIfNotPresent(cn)
    shadowOf(pm).addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_VIEW).apply {
        addDataType("video/*"); addDataScheme("content"); addDataScheme("file")
    })
}

// A media button press as the system delivers it: through the session's binder (onPlay, onNext...,
// and onSeekTo with the slider's position).
fun pulsarBoton(sesion: MediaSession, metodo: String, vararg extra: Long) {
    val stub = ReflectionHelpers.getField<Any>(sesion, "mCbStub")
    val tipos = arrayOf(String::class.java, Int::class.java, Int::class.java) + extra.map { Long::class.java }
    stub.javaClass.getMethod(metodo, *tipos).invoke(stub, "com.android.systemui", 0, 0, *extra.toTypedArray())
}
