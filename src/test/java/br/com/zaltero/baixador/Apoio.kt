package br.com.zaltero.baixador

import android.app.Application
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/** Apoio dos testes: mídias feitas pelo ffmpeg, servidas por um HTTP local, e a espera. */
object Apoio {

    /** Caminhos servidos com conteúdo fixo, além dos arquivos da pasta. */
    val rotas = ConcurrentHashMap<String, ByteArray>()

    private val pasta: File by lazy {
        val p = Files.createTempDirectory("midia").toFile()
        val h = "-c:v libx264 -pix_fmt yuv420p -c:a aac"
        val hls = "-f hls -hls_time 1 -hls_playlist_type vod"
        rodar(p, "ffmpeg -loglevel error -f lavfi -i testsrc=s=320x240:d=1:r=10 -f lavfi -i sine=d=1 $h -shortest video.mp4 && " +
            "ffmpeg -loglevel error -i video.mp4 -vf scale=-2:240 $h $hls -hls_segment_filename 'v240_%d.ts' v240.m3u8 && " +
            "ffmpeg -loglevel error -i video.mp4 -vf scale=-2:144 $h $hls -hls_segment_filename 'v144_%d.ts' v144.m3u8")
        File(p, "master.m3u8").writeText("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x240\nv240.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=150000,RESOLUTION=192x144\nv144.m3u8\n")
        p
    }

    private val servidor: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { troca ->
                val caminho = troca.requestURI.path
                val arquivo = File(pasta, caminho.removePrefix("/").removePrefix("lento/"))
                val dados = rotas[caminho] ?: arquivo.takeIf { it.isFile }?.readBytes()
                if (dados == null) {
                    troca.sendResponseHeaders(404, -1)
                } else {
                    troca.sendResponseHeaders(200, dados.size.toLong())
                    // Em /lento/ o arquivo sai aos poucos, para dar tempo de cancelar.
                    troca.responseBody.use { saida ->
                        if (!caminho.startsWith("/lento/")) saida.write(dados)
                        else dados.asList().chunked(1000).forEach { saida.write(it.toByteArray()); saida.flush(); Thread.sleep(300) }
                    }
                }
                troca.close()
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }

    val site: String get() = "http://127.0.0.1:${servidor.address.port}"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun rodar(pasta: File, comando: String): String {
        val p = ProcessBuilder("bash", "-c", comando).directory(pasta).redirectErrorStream(true).start()
        val saida = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { saida }
        return saida
    }

    fun esperar(segundos: Int = 60, condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + segundos * 1000L
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "a condição não chegou em $segundos s" }
            Thread.sleep(50)
        }
    }

    /** A parte do Android: sobe o serviço que o app pediu com startForegroundService. */
    fun rodarServico(): ServicoDownload {
        val pedido = shadowOf(app).nextStartedService
        return Robolectric.buildService(ServicoDownload::class.java, pedido).create().startCommand(0, 1).get()
    }
}
