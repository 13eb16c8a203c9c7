package io.qualetor.wificamera.ffmpeg

/**
 * Runs an ffmpeg command line (argv[0] is the ffmpeg executable) as a process, the way
 * ProcessInfo.processBuild runs its commands.
 */
object FFmpegCmd {

    interface OnCmdExecListener {
        fun onSuccess()
        fun onProgress(progress: Float)
        fun onFailure()
    }

    private val TIME = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")

    /** Blocks until the command ends and returns its exit code. */
    @JvmStatic
    fun exec(cmd: Array<String>): Int = run(cmd, 0, null)

    /**
     * Progress is reported from ffmpeg's "time=" lines as a share of [duration] (ms) when the
     * duration is known.
     */
    private fun run(cmd: Array<String>, duration: Long, listener: OnCmdExecListener?): Int {
        val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // ffmpeg reads its console from stdin: a closed one answers "no" to any question.
        process.outputStream.close()
        process.inputStream.bufferedReader().forEachLine { line ->
            val time = TIME.find(line)
            if (time != null && duration > 0 && listener != null) {
                val (h, m, s) = time.destructured
                val ms = (h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong()
                listener.onProgress(minOf(1f, ms.toFloat() / duration))
            }
        }
        return process.waitFor()
    }

    /**
     * Runs the command on its own thread and reports onSuccess for exit code 0, else onFailure
     * (also when the command can't be started).
     */
    @JvmStatic
    fun exec(cmd: Array<String>, duration: Long, listener: OnCmdExecListener) {
        Thread {
            val code = try {
                run(cmd, duration, listener)
            } catch (e: Exception) {
                -1
            }
            if (code == 0) listener.onSuccess() else listener.onFailure()
        }.start()
    }
}
