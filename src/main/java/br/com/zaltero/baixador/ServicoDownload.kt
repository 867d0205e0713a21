package br.com.zaltero.baixador

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Serviço em primeiro plano que baixa a fila, uma tarefa por vez, fora da thread principal;
 * para sozinho quando nenhuma espera.
 */
class ServicoDownload : Service() {

    private val rodando = AtomicBoolean(false)
    private val avisos get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        avisos.createNotificationChannel(
            NotificationChannel(CANAL, "Downloads", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTIFICACAO, aviso("Baixando"))
        // Um segundo pedido com o laço já rodando não abre outro laço.
        if (rodando.compareAndSet(false, true)) thread {
            while (true) {
                val t = Motor.proxima() ?: break
                avisos.notify(NOTIFICACAO, aviso(t.titulo))
                Motor.baixar(t)
            }
            rodando.set(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun aviso(titulo: String) = NotificationCompat.Builder(this, CANAL)
        .setSmallIcon(R.drawable.ic_notificacao)
        .setContentTitle(titulo)
        .setContentText("${Motor.ativas()} na fila")
        .setOngoing(true)
        .build()

    private companion object {
        const val CANAL = "downloads"
        const val NOTIFICACAO = 1
    }
}
