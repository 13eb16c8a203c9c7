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

    /** Blocks until the command ends and returns its exit code. */
    @JvmStatic
    fun exec(cmd: Array<String>): Int {
        val process = ProcessBuilder(*cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // ffmpeg reads its console from stdin: a closed one answers "no" to any question.
        process.outputStream.close()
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
                exec(cmd)
            } catch (e: Exception) {
                -1
            }
            if (code == 0) listener.onSuccess() else listener.onFailure()
        }.start()
    }
}
