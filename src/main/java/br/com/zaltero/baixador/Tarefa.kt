package br.com.zaltero.baixador

import java.util.UUID

/** Um item na fila de downloads; o id nomeia o processo do yt-dlp e a pasta no cache. */
data class Tarefa(
    val id: String = UUID.randomUUID().toString(),
    val titulo: String,
    val url: String,
    val tipo: Tipo,
    val altura: Int,
    val capa: String,
    val estado: Estado = Estado.Aguardando,
)
