/*
 * Base for the Robolectric tests. Each test gets a local HTTP server whose paths are filled from
 * routes, launches MainActivity through launch(), and reads and drives every attached Compose root
 * by walking its semantics tree. Helpers find nodes by exact text, click them, type into the first
 * editable field, and poll for text that engine threads produce. reset() runs after each test: it
 * destroys the activities, stops the server and puts back the InfoPrefetch and DownloadStore
 * state, because those objects outlive a single test.
 */
package com.renraria.mediasave

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does and drives its real Compose screen through the semantics of
 * every Compose root, the dialog's included. Links point at [server] on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: MediaSaveApp get() = RuntimeEnvironment.getApplication() as MediaSaveApp
    /**
     * Filled by the callback set in launch(); a dialog has its own root, so its nodes are found as
     * well.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Port 0 lets the system pick a free port, which link() reads back.
     */
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = routes[ex.requestURI.path]
            // Paths without a route get a 404 with no body, since a length of -1 means none.
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                // Slow enough for a download to be seen running, with progress.
                ex.responseBody.use { out -> body.asList().chunked(body.size / 50 + 1).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(delayMs) } }
            }
            ex.close()
        }
        // A cached pool serves each request on its own thread, so a slow download does not hold up
        // other requests.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    val routes = mutableMapOf<String, ByteArray>()
    /**
     * routes and delayMs are read only when a request arrives, so each test sets them before
     * pointing the app at a link.
     */
    var delayMs = 0L

    fun link(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** A one-second clip with H.264 video and AAC audio, made by Debian's ffmpeg. */
    fun clip(): ByteArray {
        val file = File.createTempFile("clip", ".mp4")
        ProcessBuilder(
            "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10",
            "-f", "lavfi", "-i", "sine", "-t", "1", "-c:v", "libx264", "-c:a", "aac", file.path
        ).inheritIO().start().waitFor()
        return file.readBytes().also { file.delete() }
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        // The callback is set before the activity is built, so the roots it creates are recorded.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }
    }

    /**
     * Uses the same preferences name and key that the app reads; called before launch(), it skips
     * the terms screen.
     */
    fun acceptTerms() = app.getSharedPreferences("media_save", 0).edit().putBoolean("accepted_terms", true).commit()

    /**
     * Three rounds of 50 ms let recomposition, the effects it posts and their follow-up frames run
     * on the paused main looper.
     */
    fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    fun nodes(): List<SemanticsNode> {
        idle()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        // Detached roots, such as a dismissed dialog's or a destroyed activity's, are skipped.
        return roots.filter { it.view.isAttachedToWindow }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Throws NoSuchElementException when no node carries exactly this text; substrings do not
     * match here, unlike in waitFor.
     */
    fun node(text: String) = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    fun click(text: String) {
        // Calls the semantics click action directly, with no touch events.
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(text: String) {
        // The first node with editable text has its whole text replaced.
        nodes().first { SemanticsProperties.EditableText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    fun field(): String = nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.EditableText) }.text

    /** Waits up to a minute for the engine, on its own threads, to bring [text] to the screen. */
    fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 60_000
        // Matches substrings, so "s left" finds a progress text that ends with the seconds left.
        while (texts().none { text in it }) {
            // On timeout, the failure message lists the texts currently on screen.
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${texts()}" }
            Thread.sleep(100)
        }
    }

    @After
    fun reset() {
        // Ends the screens' compositions, so that nothing of theirs is left queued for the next test.
        activities.forEach { it.pause().stop().destroy() }
        // Lets the work from destroy run before the shared state is reset.
        idle()
        // stop(0) ends the server at once, without waiting for exchanges in progress.
        server.stop(0)
        // These objects live across tests in the same process, so their state is put back here.
        InfoPrefetch.cancel()
        DownloadStore.setInitError(null)
        DownloadStore.state.value = UiState.Idle
    }
}
