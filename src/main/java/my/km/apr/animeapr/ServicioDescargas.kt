/*
 * Keeps a foreground service running while any download is active, with one progress notification
 * per key. All state lives in the companion: an insertion-ordered map from key to download, the
 * next notification id, the running instance and the application context. iniciar posts a
 * notification and starts the service, and onStartCommand then makes the oldest key's notification
 * the foreground one. progreso re-posts under the same id. parar hands the foreground to another
 * key or stops the service, then cancels the notification; iniciar must come first because it
 * stores the context that progreso needs.
 */
package my.km.apr.animeapr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

// Servicio en primer plano mientras haya descargas: una notificación de progreso por clave.
class ServicioDescargas : Service() {

    /**
     * The service is only started, never bound, so it offers no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets parar in the companion reach the running instance to move the foreground; onDestroy
        // clears it so parar does not call a destroyed service.
        activo = this
    }

    override fun onDestroy() {
        activo = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService must be followed by startForeground; the first clave's
        // notification serves. With no clave left, the service just stops.
        if (!primerPlano()) stopSelf()
        // The keys exist only in process memory, so a service that Android recreated after the
        // process died would find none; START_NOT_STICKY asks Android not to recreate it.
        return START_NOT_STICKY
    }

    private fun primerPlano(): Boolean {
        // LinkedHashMap keeps insertion order, so this is the oldest remaining key: after iniciar
        // for a and then b, a's notification becomes the foreground one.
        val d = descargas.values.firstOrNull() ?: return false
        startForeground(d.id, notificacion(this, d))
        return true
    }

    private class Descarga(val id: Int, val titulo: String, var texto: String, var hechos: Int, var total: Int)

    companion object {
        private const val CANAL = "descargas"
        private val descargas = LinkedHashMap<String, Descarga>()
        private var siguienteId = 1
        private var activo: ServicioDescargas? = null
        private var app: Context? = null

        private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun notificacion(ctx: Context, d: Descarga): Notification {
            @Suppress("DEPRECATION")
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, CANAL) else Notification.Builder(ctx)
            // A total of 0 is not known yet, so the bar is indeterminate.
            return b.setContentTitle(d.titulo)
                .setContentText(d.texto)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(d.total, d.hechos, d.total <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }

        fun iniciar(ctx: Context, clave: String, titulo: String, texto: String, total: Int) {
            val app = ctx.applicationContext.also { this.app = it }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm(app).createNotificationChannel(
                    NotificationChannel(CANAL, "Descargas", NotificationManager.IMPORTANCE_LOW))
            }
            // Starting a clave again keeps its notification.
            val d = Descarga(descargas[clave]?.id ?: siguienteId++, titulo, texto, 0, total)
            descargas[clave] = d
            nm(app).notify(d.id, notificacion(app, d))
            val intent = Intent(app, ServicioDescargas::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent) else app.startService(intent)
        }

        fun progreso(clave: String, hechos: Int, total: Int, texto: String) {
            // Unknown keys, and calls made before any iniciar, are ignored, so a late report for a
            // stopped download cannot bring its notification back.
            val d = descargas[clave] ?: return
            val app = app ?: return
            d.hechos = hechos
            d.total = total
            d.texto = texto
            nm(app).notify(d.id, notificacion(app, d))
        }

        fun parar(ctx: Context, clave: String) {
            val d = descargas.remove(clave) ?: return
            // Android does not cancel the foreground notification, so the foreground moves to a
            // remaining clave first; with none left the service stops.
            if (descargas.isNotEmpty()) activo?.primerPlano()
            else ctx.stopService(Intent(ctx, ServicioDescargas::class.java))
            nm(ctx).cancel(d.id)
        }
    }
}
