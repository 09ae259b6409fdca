// Stand-in for the youtubedl-android library's YoutubeDL (com.yausername), whose Android builds of
// Python and yt-dlp need a phone: the same calls, handed on to Debian's yt-dlp program.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

class YoutubeDL private constructor() {
    /** Debian's yt-dlp, or the newer one that an update put into the app's files. */
    @Volatile
    private var engine = ENGINE

    private val processes = ConcurrentHashMap<String, Process>()

    fun init(context: Context) {
        engine = File(context.filesDir, ENGINE).takeIf { it.exists() }?.path ?: ENGINE
        runProgram(engine, "--version")
    }

    /**
     * Runs the engine with the request's options and URL. Each progress line goes to [callback] as
     * (percent, seconds left, line). A process ended by [destroyProcessById] throws CanceledException.
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val process = start(listOf(engine, "--newline") + request.buildCommand())
        processId?.let { processes[it] = process }
        val err = StringBuilder()
        val errReader = thread { err.append(process.errorStream.bufferedReader().readText()) }
        val out = StringBuilder()
        process.inputStream.bufferedReader().forEachLine { line ->
            out.appendLine(line)
            val m = PROGRESS.find(line) ?: return@forEachLine
            val eta = m.groupValues[2].split(':').fold(0L) { acc, part -> acc * 60 + (part.toLongOrNull() ?: 0) }
            callback?.invoke(m.groupValues[1].toFloat(), eta, line)
        }
        val exitCode = process.waitFor()
        errReader.join()
        if (processId != null && !processes.remove(processId, process)) throw CanceledException()
        if (exitCode != 0) throw YoutubeDLException(err.toString().ifBlank { "yt-dlp exited with $exitCode" })
        return YoutubeDLResponse(out.toString(), err.toString())
    }

    fun destroyProcessById(id: String): Boolean {
        val process = processes.remove(id) ?: return false
        process.descendants().forEach { it.destroy() }
        process.destroy()
        return true
    }

    /**
     * Reads the channel's latest release; a version other than the installed one is fetched into
     * the app's files and used from then on.
     */
    fun updateYoutubeDL(context: Context, updateChannel: UpdateChannel = UpdateChannel.STABLE): UpdateStatus {
        val release = try {
            JSONObject(URL(updateChannel.apiUrl).readText())
        } catch (e: Exception) {
            throw YoutubeDLException("Could not read the update channel: ${e.message}", e)
        }
        if (release.getString("tag_name") == runProgram(engine, "--version")) {
            return UpdateStatus.ALREADY_UP_TO_DATE
        }
        val assets = release.getJSONArray("assets")
        val asset = (0 until assets.length()).map(assets::getJSONObject)
            .firstOrNull { it.getString("name") == ENGINE }
            ?: throw YoutubeDLException("The release has no $ENGINE file.")
        val file = File(context.filesDir, ENGINE)
        URL(asset.getString("browser_download_url")).openStream().use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        file.setExecutable(true)
        engine = file.path
        return UpdateStatus.DONE
    }

    enum class UpdateChannel {
        STABLE;

        /** The release channel's address, a setting so that it can point at this machine. */
        val apiUrl: String
            get() = System.getProperty("youtubedl.stable.url", "https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest")
    }

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    class CanceledException : Exception()

    companion object {
        private const val ENGINE = "yt-dlp"
        private val PROGRESS = Regex("""^\[download]\s+([\d.]+)%(?:.*ETA ([\d:]+))?""")
        private val instance = YoutubeDL()

        @JvmStatic
        fun getInstance() = instance
    }
}

private fun start(command: List<String>, mergeErrors: Boolean = false): Process = try {
    ProcessBuilder(command).redirectErrorStream(mergeErrors).start()
} catch (e: IOException) {
    throw YoutubeDLException("${File(command[0]).name} did not start: ${e.message}", e)
}

/** Runs a program to its end and returns its output; throws YoutubeDLException when it fails. */
internal fun runProgram(vararg command: String): String {
    val process = start(command.toList(), mergeErrors = true)
    val out = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw YoutubeDLException("${File(command[0]).name} did not start: $out")
    return out.trim()
}
