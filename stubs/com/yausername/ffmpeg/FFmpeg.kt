// Stand-in do FFmpeg da biblioteca youtubedl-android (stubs/): usa o ffmpeg do Debian, que o yt-dlp acha no PATH.
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {

    @JvmStatic
    fun getInstance() = this

    /** Falha quando o programa ffmpeg não roda. */
    fun init(ctx: Context) {
        val p = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "o ffmpeg não rodou" }
    }
}
