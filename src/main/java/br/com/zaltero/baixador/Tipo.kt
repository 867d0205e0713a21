package br.com.zaltero.baixador

/** O que se baixa de cada item: o vídeo ou só o áudio. */
enum class Tipo { AUDIO, VIDEO }
