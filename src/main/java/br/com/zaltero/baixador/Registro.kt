package br.com.zaltero.baixador

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diário do app: falhas e análises lentas, com data, num arquivo de texto da pasta do app. */
object Registro {

    private var arquivo: File? = null

    fun iniciar(ctx: Context) {
        arquivo = File(ctx.filesDir, "registro.txt")
    }

    @Synchronized
    fun escrever(titulo: String, texto: String) {
        val quando = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        arquivo?.appendText("[$quando] $titulo\n$texto\n\n")
    }
}
