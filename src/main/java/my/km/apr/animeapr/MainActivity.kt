/*
 * Bridges the Flutter UI to Android through seven method channels. They cover TV detection,
 * opening videos and links in other apps, a background download service, key storage, an
 * equalizer, screen and volume control, and system media controls. Every handler reads its named
 * arguments, falls back to fixed defaults when one is missing, and answers Dart with success,
 * error or notImplemented. The media controls keep shared state in sesionMedia and
 * canalMediaFlutter. activarMedia must run before actualizarMedia has any effect, and media
 * buttons pressed in the system travel back to Dart through the same channel name. The rest of the
 * activity is private helpers that turn platform results into plain values or "OK:"/"ERROR:"
 * strings.
 */
package my.km.apr.animeapr

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.roundToInt

/**
 * The activity only registers channel handlers and owns the media session; the Flutter engine
 * drives everything else.
 */
class MainActivity : FlutterActivity() {

    /**
     * Channel name shared by the handler for "reproductores", "abrir" and "abrirUrl".
     */
    private val canal = "animeapr/externo"
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Canal para saber si es un Android TV (mando a distancia)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "animeapr/tv")
            .setMethodCallHandler { call, result ->
                if (call.method == "esTv") {
                    // The mask keeps only the device-type bits of uiMode, so night-mode bits do
                    // not affect the comparison with UI_MODE_TYPE_TELEVISION.
                    val tipo = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
                    result.success(tipo == Configuration.UI_MODE_TYPE_TELEVISION)
                } else {
                    result.notImplemented()
                }
            }
        // Canal para abrir vídeos con reproductores externos y enlaces
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, canal)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "reproductores" -> result.success(listarReproductores())
                    "abrir" -> {
                        // A missing, empty or whitespace-only path is rejected with SIN_RUTA
                        // before any file check runs.
                        val ruta = call.argument<String>("ruta")
                        // When "selector" is absent, the video opens directly with the default app
                        // instead of a chooser.
                        val elegir = call.argument<Boolean>("selector") ?: false
                        if (ruta.isNullOrBlank()) result.error("SIN_RUTA", "No se paso ninguna ruta", null)
                        else result.success(abrirExterno(ruta, elegir))
                    }
                    "abrirUrl" -> {
                        val url = call.argument<String>("url")
                        if (url.isNullOrBlank()) result.error("SIN_URL", "No se paso ninguna url", null)
                        else result.success(abrirUrl(url))
                    }
                    else -> result.notImplemented()
                }
            }

        // Canal para el servicio de descargas en segundo plano
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "animeapr/servicio")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "iniciar" -> {
                        // Each argument has a default, so "iniciar" also works when Dart sends
                        // only some of them; "total" falls back to 0.
                        val clave = call.argument<String>("clave") ?: "descargas"
                        val titulo = call.argument<String>("titulo") ?: "Descargando"
                        val texto = call.argument<String>("texto") ?: "Preparando..."
                        val total = call.argument<Int>("total") ?: 0
                        // requestPermissions is asynchronous, so the service starts at once
                        // without waiting for the user's answer.
                        pedirNotificaciones() // en Android 13+ necesita el permiso
                        try {
                            // Any exception thrown while starting the service comes back to Dart
                            // as error code "SERVICIO" with its message.
                            ServicioDescargas.iniciar(this, clave, titulo, texto, total)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("SERVICIO", e.message, null)
                        }
                    }
                    "progreso" -> {
                        // The key defaults to "descargas", as in "iniciar", so calls that omit it
                        // all address the same entry.
                        val clave = call.argument<String>("clave") ?: "descargas"
                        val hechos = call.argument<Int>("hechos") ?: 0
                        val total = call.argument<Int>("total") ?: 0
                        val texto = call.argument<String>("texto") ?: ""
                        ServicioDescargas.progreso(clave, hechos, total, texto)
                        result.success(true)
                    }
                    "parar" -> {
                        val clave = call.argument<String>("clave") ?: "descargas"
                        ServicioDescargas.parar(this, clave)
                        result.success(true)
                    }
                    "notificaciones" -> {
                        // This only reports whether notifications are enabled for the app; it does
                        // not request anything.
                        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                        result.success(nm.areNotificationsEnabled())
                    }
                    "pedirNotificaciones" -> {
                        pedirNotificaciones()
                        result.success(true)
                    }
                    "modelo" -> result.success(Build.MODEL)
                    "sdk" -> result.success(Build.VERSION.SDK_INT)
                    "version" -> result.success(versionInstalada())
                    "esBeta" -> result.success(packageName.endsWith(".beta"))
                    else -> result.notImplemented()
                }
            }

        // Channel para guardar la identidad en el Android Keystore
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "animeapr/keystore")
          .setMethodCallHandler { call, result ->
              try {
                  // Any Throwable raised by these calls, including errors and not only exceptions,
                  // is caught below and sent as a "KEYSTORE" error.
                  when (call.method) {
                      "generarClave" -> result.success(AnimeKeystore.generarClave(this,
                          android.util.Base64.decode(call.argument<String>("nonce") ?: "", android.util.Base64.NO_WRAP)))
                      "firmar" -> result.success(AnimeKeystore.firmar(call.argument<String>("texto") ?: ""))
                      "clavePublica" -> result.success(AnimeKeystore.clavePublica())
                      "borrarClave" -> { AnimeKeystore.borrarClave(); result.success(true) }
                      "nivelSeguridad" -> result.success(AnimeKeystore.nivelSeguridad())
                      "generarIdentidad" -> result.success(AnimeKeystore.generarIdentidad(this))
                      "leerIdentidad" -> result.success(AnimeKeystore.leerIdentidad(this))
                      "estadoAtestacion" -> result.success(AnimeKeystore.estadoAtestacion())
                      else -> result.notImplemented()
                  }
              } catch (e: Throwable) {
                  // When the exception has no message, the class's simple name is sent, so Dart
                  // always gets a non-null text.
                  result.error("KEYSTORE", e.message ?: e.javaClass.simpleName, null)
              }
          }
        // Canal del ecualizador (AudioFx) para el reproductor
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "animeapr/audio")
          .setMethodCallHandler { call, result ->
              try {
                  // Same pattern as the keystore channel: any failure in these calls becomes an
                  // "AUDIO" error rather than crashing the handler.
                  when (call.method) {
                      "iniciar" -> result.success(AudioFx.iniciar())
                      "activo" -> result.success(AudioFx.estaActivo())
                      "soportado" -> result.success(AudioFx.soportado())
                      "frecuencias" -> result.success(AudioFx.frecuencias()?.toList())
                      "setBanda" -> { AudioFx.nivelBanda(call.argument<Int>("banda") ?: -1, call.argument<Int>("millibels") ?: 0); result.success(true) }
                      "setDialogo" -> { AudioFx.refuerzoDialogo(call.argument<Int>("valor") ?: 0); result.success(true) }
                      "liberar" -> { AudioFx.liberar(); result.success(true) }
                      else -> result.notImplemented()
                  }
              } catch (e: Throwable) {
                  result.error("AUDIO", e.message ?: e.javaClass.simpleName, null)
              }
          }

        // Channel for window brightness, media volume, and keeping the screen on, all applied to
        // this activity's window or the music stream.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "animeapr/pantalla")
          .setMethodCallHandler { call, result ->
              when (call.method) {
                  "brillo" -> {
                      // A missing "valor" hands brightness back to the system; otherwise the value
                      // is clamped, for example 0.0 becomes 0.01 and 1.4 becomes 1.0.
                      val v = call.argument<Double>("valor")
                      val lp = window.attributes
                      lp.screenBrightness = if (v == null) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                          else v.toFloat().coerceIn(0.01f, 1f)
                      // The attributes must be assigned back to the window for the change to take
                      // effect.
                      window.attributes = lp
                      result.success(true)
                  }
                  "volumen" -> {
                      val v = call.argument<Double>("valor")
                      // Unlike brightness, a missing volume value is an error instead of a reset.
                      if (v == null) result.error("SIN_VALOR", "No se paso el volumen", null)
                      else result.success(ponerVolumen(v))
                  }
                  "volumenActual" -> result.success(volumenActual())
                  "brilloActual" -> result.success(brilloActual())
                  "mantener" -> {
                      // A missing "activo" clears FLAG_KEEP_SCREEN_ON, so the screen may turn off
                      // again.
                      val on = call.argument<Boolean>("activo") ?: false
                      if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                      else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                      result.success(true)
                  }
                  else -> result.notImplemented()
              }
          }

        // Canal de los controles multimedia (MediaSession): el mando, la barra del teléfono
        val canalMedia = "animeapr/media"
        // This second channel object uses the same name and messenger as the handler below.
        // invokeMethod calls on it therefore reach the same Dart channel, and enviarBoton and
        // onSeekTo use it to send events to Dart.
        canalMediaFlutter =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, canalMedia)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, canalMedia)
          .setMethodCallHandler { call, result ->
              when (call.method) {
                  "activar" -> {
                      val t = call.argument<String>("titulo") ?: "AnimeAPR"
                      val a = call.argument<String>("artista") ?: "AutorEjemplo"
                      // Times arrive from Dart in milliseconds as Int and are widened to Long for
                      // the MediaSession APIs.
                      val dur = (call.argument<Int>("duracion") ?: 0).toLong()
                      val play = call.argument<Boolean>("reproduciendo") ?: false
                      activarMedia(t, a, dur, play)
                      result.success(true)
                  }
                  "actualizar" -> {
                      val play = call.argument<Boolean>("reproduciendo") ?: false
                      val pos = (call.argument<Int>("posicion") ?: 0).toLong()
                      val dur = (call.argument<Int>("duracion") ?: 0).toLong()
                      // Has no effect until "activar" has created the session; see
                      // actualizarMedia.
                      actualizarMedia(play, pos, dur)
                      result.success(true)
                  }
                  "desactivar" -> {
                      desactivarMedia()
                      result.success(true)
                  }
                  else -> result.notImplemented()
              }
          }
    }

    // Pide permiso de notificaciones (Android 13+). Si ya lo tiene, no hace nada.
    private fun pedirNotificaciones() {
        // Below Android 13 (TIRAMISU) nothing is requested, and the same is true when the
        // permission is already granted. Any exception from the request is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 77)
            } catch (_: Exception) {}
        }
    }

    /**
     * Lists the apps able to view a video, as "Label (package)" strings, for Dart to show.
     */
    private fun listarReproductores(): List<String> {
        val lista = mutableListOf<String>()
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The content URI is only used to resolve matching activities; no file is read
                // through it.
                setDataAndType(Uri.parse("content://$packageName.fileprovider/video.mp4"), "video/*")
            }
            val resueltos = packageManager.queryIntentActivities(intent, 0)
            for (r in resueltos) {
                // One entry is added per matching activity, so an app with several matching
                // activities appears more than once.
                val nombre = r.activityInfo.applicationInfo.loadLabel(packageManager).toString()
                val paquete = r.activityInfo.applicationInfo.packageName
                lista.add("$nombre ($paquete)")
            }
        } catch (_: Exception) {
            // Si falla la consulta, se devuelve la lista tal como este.
        }
        // Entries sort by their full text, so the order is by label first; an empty list is
        // returned when nothing matches or the query throws.
        return lista.sorted()
    }

    /**
     * Returns a human-readable status string beginning with "OK:" or "ERROR:" instead of throwing,
     * so Dart only needs to inspect the prefix.
     */
    private fun abrirExterno(ruta: String, elegir: Boolean): String {
        return try {
            val fichero = File(ruta)
            // These early returns leave the function directly with an error string, before any
            // intent is built.
            if (!fichero.exists()) return "ERROR: el fichero no esta en $ruta"
            if (fichero.length() == 0L) return "ERROR: el fichero esta vacio (0 bytes). Suele ser una descarga a medias."
            // getUriForFile throws IllegalArgumentException when the file is not under a path
            // configured for this authority; that case is caught below.
            val fuente = FileProvider.getUriForFile(this, "$packageName.fileprovider", fichero)
            val tipo = mimeDe(ruta)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fuente, tipo)
                // Without the read grant, the receiving player could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // With elegir, the chooser is shown even if the user has a default player set.
            if (elegir) startActivity(Intent.createChooser(intent, "Abrir con..."))
            else startActivity(intent)
            "OK: abierto ${fichero.name} (${fichero.length()} bytes, $tipo)"
        } catch (e: ActivityNotFoundException) {
            "ERROR: este movil no tiene ningun reproductor de video instalado"
        } catch (e: IllegalArgumentException) {
            "ERROR: FileProvider no declarado o ruta fuera de su ambito. Revisa el <provider> en AndroidManifest.xml. Detalle: ${e.message}"
        } catch (e: Exception) {
            "ERROR: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Matching is on the exact, case-sensitive suffix, so "clip.MKV" or any unknown extension gets
     * "video/mp4".
     */
    private fun mimeDe(ruta: String): String = when {
        ruta.endsWith(".mkv") -> "video/x-matroska"
        ruta.endsWith(".webm") -> "video/webm"
        ruta.endsWith(".avi") -> "video/x-msvideo"
        ruta.endsWith(".m4v") -> "video/x-m4v"
        else -> "video/mp4"
    }

    // ---- Control del Android desde la app --------------------------------------

    // Version instalada ahora mismo en el movil.
    private fun versionInstalada(): Map<String, Any> {
        // Throws if the package cannot be found; that exception is not caught here.
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from Android P (API 28); older versions fall back to the int
        // versionCode.
        val codigo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return mapOf("version" to (info.versionName ?: ""), "codigo" to codigo)
    }

    private fun audio() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Returns the music stream volume as a fraction; for example, 8 out of a maximum of 15 gives
     * about 0.533. A zero maximum or any failure gives 0.0.
     */
    private fun volumenActual(): Double {
        return try {
            val a = audio()
            val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (max > 0) (a.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max).coerceIn(0.0, 1.0) else 0.0
        } catch (_: Exception) { 0.0 }
    }

    /**
     * Converts a fraction to a volume step, for example 0.5 with a maximum of 15 gives 7.5, which
     * rounds to 8. The value is clamped first, and coerceAtMost keeps the step at or below the
     * maximum.
     */
    private fun ponerVolumen(frac: Double): Boolean {
        return try {
            val a = audio()
            val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val v = (frac.coerceIn(0.0, 1.0) * max).roundToInt().coerceAtMost(max)
            // Flag 0 changes the volume without showing the system volume UI.
            a.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
            true
        } catch (_: Exception) { false }
    }

    private fun brilloActual(): Double {
        // screenBrightness de la ventana vale 0..1, o -1 si se va con el del sistema
        val brillo = window.attributes.screenBrightness
        // A window-level override is returned as is; otherwise the reading falls back to the
        // system setting.
        if (brillo >= 0f) return brillo.toDouble().coerceIn(0.0, 1.0)
        // The system setting is read on a 0–255 scale, so 128 gives about 0.502; when the read
        // fails, 0.5 is returned.
        return try {
            (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0).coerceIn(0.0, 1.0)
        } catch (_: Exception) { 0.5 }
    }

    // Abre un enlace en el navegador (https) o en el cliente de correo (mailto:)
    private fun abrirUrl(url: String): String {
        return try {
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto:"))
                return "ERROR: solo se abren enlaces http(s) o mailto:, no $url"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            "OK: abierto $url"
        } catch (_: ActivityNotFoundException) {
            "ERROR: este movil no tiene con que abrir el enlace"
        } catch (e: Exception) {
            "ERROR: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    // ---- Controles multimedia (MediaSession) -----------------------------------

    private var sesionMedia: MediaSession? = null
    // Puente para avisar a Dart de los botones del mando/notificacion.
    private var canalMediaFlutter: MethodChannel? = null

    /**
     * Does nothing if the outgoing channel has not been set.
     */
    private fun enviarBoton(accion: String) {
        canalMediaFlutter?.invokeMethod("boton", accion)
    }

    // Muestra la reproduccion en la barra del sistema y deja que los botones multimedia
    // lleguen a AnimeAPR.
    private fun activarMedia(titulo: String, artista: String, duracionMs: Long, reproduciendo: Boolean) {
        // The session and its callbacks are created once and reused by later "activar" calls;
        // those calls only replace the metadata and state.
        var sesion = sesionMedia
        if (sesion == null) {
            sesion = MediaSession(this, "AnimeAPR")
            sesion.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            sesion.setCallback(object : MediaSession.Callback() {
                override fun onPlay() = enviarBoton("play")
                override fun onPause() = enviarBoton("pause")
                override fun onSkipToNext() = enviarBoton("siguiente")
                override fun onSkipToPrevious() = enviarBoton("anterior")
                // Playing from a media id is reported to Dart as a plain "play".
                override fun onPlayFromMediaId(mediaId: String?, extras: android.os.Bundle?) = enviarBoton("play")
                // The slider's new position goes to Dart as "posicion", in milliseconds.
                override fun onSeekTo(pos: Long) { canalMediaFlutter?.invokeMethod("posicion", pos) }
            })
            sesionMedia = sesion
        }
        val meta = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artista)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "AnimeAPR")
        // A duration of 0 or less is left out of the metadata, so no length is published.
        if (duracionMs > 0) meta.putLong(MediaMetadata.METADATA_KEY_DURATION, duracionMs)
        sesion.setMetadata(meta.build())
        // Each activation publishes position 0 with the given playing flag.
        actualizarMedia(reproduciendo, 0, duracionMs)
        // The session is activated only after metadata and state are set, so the system first
        // shows complete information.
        sesion.isActive = true
    }

    private fun actualizarMedia(reproduciendo: Boolean, posicionMs: Long, duracionMs: Long) {
        // Returns silently when no session exists, that is, before activarMedia or after
        // desactivarMedia.
        val sesion = sesionMedia ?: return
        val estado = if (reproduciendo) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        // Speed 0 while paused tells the system not to advance the published position.
        val velocidad = if (reproduciendo) 1f else 0f
        // These actions decide which buttons the system offers; ACTION_SEEK_TO enables the slider
        // that ends in onSeekTo.
        val acciones = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO
        val st = PlaybackState.Builder()
            .setActions(acciones)
            .setState(estado, posicionMs.coerceAtLeast(0), velocidad)
        // When a duration is known, the buffered position is set to that full duration.
        if (duracionMs > 0) st.setBufferedPosition(duracionMs)
        sesion.setPlaybackState(st.build())
    }

    private fun desactivarMedia() {
        // The session is deactivated, then released, then cleared, so the next activarMedia builds
        // a fresh session and callback.
        sesionMedia?.isActive = false
        sesionMedia?.release()
        sesionMedia = null
    }

    /**
     * Releases the media session before the activity is destroyed, so it does not stay registered
     * with the system.
     */
    override fun onDestroy() {
        desactivarMedia()
        super.onDestroy()
    }
}
