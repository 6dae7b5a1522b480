/*
 * Tests built on it drive MainActivity with launchMain, search, results and tapResult, wait with
 * waitUntil while server and player threads catch up, and check playback on player. The order in
 * setUpHost matters: the server must answer before any search, and the bind must be registered
 * before an activity asks for a controller.
 */
package com.cybero.musicdl

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.media3.session.MediaSessionService
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.adapter.SongAdapter
import com.cybero.musicdl.service.MusicService
import com.cybero.musicdl.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * Does the host's part for the tests and the start example: starts the stubs/ search server that
 * the app's API base URL points at, gives the device a network and binds MusicService.
 */
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private lateinit var serviceController: ServiceController<MusicService>
    /**
     * The player of the service's one session; single() throws if the service holds none or
     * several.
     */
    val player get() = serviceController.get().sessions.single().player

    @Before
    fun setUpHost() {
        startSearchServer()
        setOnline(true)
        val component = ComponentName(app, MusicService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        serviceController = Robolectric.buildService(MusicService::class.java, intent).create()
        // Robolectric answers bindService for this intent with the service's real binder, so
        // controllers built by the screens reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, serviceController.get().onBind(intent))
    }

    @After
    fun stopService() {
        // Runs onDestroy, which releases the session and its player before the next test builds
        // new ones.
        serviceController.destroy()
    }

    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A new capabilities object has no transport. Online adds Wi-Fi, and offline leaves it
        // empty.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs the main looper until the condition holds, while the server and player threads work. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the UI work that other threads posted, such as adapter updates and
            // controller callbacks. The sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun search(activity: MainActivity, query: String) {
        val box = activity.findViewById<EditText>(R.id.etSearch)
        box.setText(query)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    fun results(activity: MainActivity) =
        (activity.findViewById<RecyclerView>(R.id.recyclerSongs).adapter as SongAdapter).currentList.map { it.name }

    /** Searches, waits for the results and taps the row at [position], or the view [child] in it. */
    fun tapResult(activity: MainActivity, query: String, position: Int, child: Int? = null) {
        search(activity, query)
        waitUntil { results(activity).isNotEmpty() }
        val row = activity.findViewById<RecyclerView>(R.id.recyclerSongs).row(position)
        (if (child == null) row else row.findViewById(child)).performClick()
    }

    /**
     * Measures and lays out the list at a fixed size first, because RecyclerView binds holders
     * only during layout. The !! fails when that position gets no holder.
     */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    companion object {
        private var server: Process? = null

        fun startSearchServer() {
            // One server serves the whole test JVM, so later test classes reuse it.
            if (server != null) return
            server = ProcessBuilder("python3", "stubs/search_server.py").redirectError(ProcessBuilder.Redirect.DISCARD).start().also {
                Runtime.getRuntime().addShutdownHook(Thread { it.destroy() })
                // Blocks until the server prints its first line, so the first search does not race
                // the server's start.
                it.inputStream.bufferedReader().readLine()
            }
        }
    }
}
