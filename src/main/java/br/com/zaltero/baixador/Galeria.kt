package br.com.zaltero.baixador

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

/**
 * Copia o arquivo baixado para a biblioteca do aparelho (MediaStore).
 */
object Galeria {
    /**
     * Copia [arquivo] para a biblioteca do aparelho.
     * Devolve o endereço gravado e o tipo do arquivo (`mime`).
     *
     * @throws IOException se o arquivo de origem não puder ser lido ou gravado.
     */
    @Throws(IOException::class)
    fun guardar(ctx: Context, arquivo: File): Pair<Uri, String> {
        // MimeTypeMap matches lowercase extensions, so "MP4" becomes "mp4" and maps to video/mp4.
        val ext = arquivo.extension.lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: "application/octet-stream"

        // An unknown extension falls back to application/octet-stream and lands in Downloads.
        val (colecao, pasta) = when {
            mime.startsWith("video/") ->
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                        Environment.DIRECTORY_MOVIES
            mime.startsWith("audio/") ->
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                        Environment.DIRECTORY_MUSIC
            mime.startsWith("image/") ->
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                        Environment.DIRECTORY_PICTURES
            else ->
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to
                        Environment.DIRECTORY_DOWNLOADS
        }

        val resolver = ctx.contentResolver
        val valores = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, arquivo.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // For example, a video goes to Movies/Baixador.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$pasta/Baixador")
            // The entry stays hidden from other apps while pending; it is cleared only after the
            // copy finishes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri = resolver.insert(colecao, valores)
            ?: error("não consegui gravar na Galeria")
        try {
            resolver.openOutputStream(uri)!!.use { saida ->
                arquivo.inputStream().use { entrada -> entrada.copyTo(saida) }
            }
            // Cleared so the update rewrites only IS_PENDING, not the name, type or path.
            valores.clear()
            valores.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, valores, null, null)
        } catch (erro: Exception) {
            // Não deixa a entrada pela metade registrada no MediaStore.
            resolver.delete(uri, null, null)
            // Rethrown after the cleanup so the caller still sees the failure.
            throw erro
        }
        return uri to mime
    }
}
