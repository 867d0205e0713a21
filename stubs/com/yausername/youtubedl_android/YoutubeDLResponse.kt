// Stand-in da biblioteca youtubedl-android (stubs/): só o que o Motor chama.
package com.yausername.youtubedl_android

/** O que o yt-dlp escreveu na saída padrão. */
class YoutubeDLResponse(val out: String)
