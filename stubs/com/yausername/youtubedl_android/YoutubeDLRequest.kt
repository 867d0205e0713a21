// Stand-in da biblioteca youtubedl-android (stubs/): só o que o Motor chama, rodando o yt-dlp do Debian.
package com.yausername.youtubedl_android

/** Um pedido ao yt-dlp: as opções na ordem em que chegam, e o link no fim. */
class YoutubeDLRequest(private val url: String) {

    private val opcoes = ArrayList<String>()

    fun addOption(nome: String) = apply { opcoes += nome }

    fun addOption(nome: String, valor: String) = apply { opcoes += listOf(nome, valor) }

    fun addOption(nome: String, valor: Number) = addOption(nome, valor.toString())

    internal fun argumentos(): List<String> = opcoes + url
}
