/*
 * Checks downloads end to end. A result's download button queues a DownloadManager request into
 * Music/MusicDL, the app writes .json and .jpg files beside it, and the request's outcome drives
 * the progress card, a completion message and the downloaded row. Robolectric's DownloadManager
 * fetches nothing, so the tests write files themselves and set request status by hand. The
 * downloads screen tests fill the folder with addMp3.
 */
package com.cybero.musicdl

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.adapter.HorizontalSongAdapter
import com.cybero.musicdl.adapter.LocalSongAdapter
import com.cybero.musicdl.model.Song
import com.cybero.musicdl.ui.DownloadsActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest() {

    /**
     * The folder the app saves into and the downloads screen reads.
     */
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MusicDL")
    private val manager get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * True when this view, or any view inside it, is a TextView showing exactly that text.
     */
    private fun View.shows(text: String): Boolean = (this is TextView && this.text.toString() == text) ||
        (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

    private fun addMp3(name: String, modified: Long, artists: List<String>? = null) {
        folder.mkdirs()
        // Copies a real mp3 and sets the modified time, which decides the newest-first order.
        File(folder, "$name.mp3").apply { writeBytes(File("stubs/files/song4.mp3").readBytes()); setLastModified(modified) }
        // The .json holds a serialised Song and supplies the artists; a file without one shows
        // Local File.
        if (artists != null) File(folder, "$name.json").writeText(Gson().toJson(Song(name, name, artists, "", emptyList())))
    }

    private fun launchDownloads() = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()

    private fun listed(activity: DownloadsActivity) =
        (activity.findViewById<RecyclerView>(R.id.recyclerDownloads).adapter as LocalSongAdapter).currentList

    @Test
    fun downloadingAResultQueuesTheMp3WritesSidecarsAndListsItWhenDone() {
        val activity = launchMain()
        // Position 1 of the "ana" results is Night/Day, and its download button is tapped.
        tapResult(activity, "ana", 1, R.id.btnAction)

        val request = shadowOf(manager.getRequest(0))
        // The slash in Night/Day becomes an underscore in the file name.
        assertEquals(File(folder, "Night_Day.mp3").path, request.destination.path)
        assertTrue(request.uri.toString().endsWith("/files/song2.mp3"))
        val artwork = File("stubs/files/art2.jpg").readBytes()
        // The sidecars are written asynchronously, and the .jpg must equal the server's artwork
        // byte for byte.
        waitUntil { File(folder, "Night_Day.json").exists() && File(folder, "Night_Day.jpg").readBytes().contentEquals(artwork) }
        val card = activity.findViewById<View>(R.id.cardDownloadProgress)
        assertEquals(View.VISIBLE, card.visibility)

        // Nothing is really downloaded, so the test puts the finished file in place before marking
        // the request successful.
        File(folder, "Night_Day.mp3").writeBytes(File("stubs/files/song2.mp3").readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitUntil { card.visibility == View.GONE }
        assertTrue(activity.window.decorView.shows("Download complete"))
        val downloaded = activity.findViewById<RecyclerView>(R.id.recyclerDownloadedSummary)
        waitUntil { (downloaded.adapter as HorizontalSongAdapter).currentList.map { it.name } == listOf("Night/Day") }

        // Leaves the results so that the home sections, including the downloaded row, are showing.
        activity.findViewById<View>(R.id.btnClearSearch).performClick()
        downloaded.row(0).performClick()
        waitUntil { player.currentMediaItem?.mediaId == "s2" }
        assertEquals("file", player.currentMediaItem!!.localConfiguration!!.uri.scheme)
    }

    @Test
    fun aFailedOrRemovedDownloadHidesTheProgressCard() {
        val activity = launchMain()
        tapResult(activity, "ana", 1, R.id.btnAction)
        val card = activity.findViewById<View>(R.id.cardDownloadProgress)
        // A failed request hides the card just as a finished one does.
        shadowOf(manager.getRequest(0)).status = DownloadManager.STATUS_FAILED
        waitUntil { card.visibility == View.GONE }

        activity.findViewById<RecyclerView>(R.id.recyclerSongs).row(1).findViewById<View>(R.id.btnAction).performClick()
        assertEquals(View.VISIBLE, card.visibility)
        // The second request has id 1, because the first was 0. Removing it hides the card too.
        app.getSystemService(DownloadManager::class.java).remove(1)
        waitUntil { card.visibility == View.GONE }
    }

    @Test
    fun aSongWithoutLinksGivesAToastAndQueuesNothing() {
        tapResult(launchMain(), "kite", 0, R.id.btnAction)
        // The first "kite" result has no links, so the tap gives a toast and queues no request.
        assertEquals("No download URL available", ShadowToast.getTextOfLatestToast())
        assertEquals(0, manager.requestCount)
    }

    @Test
    fun downloadsScreenListsMp3sNewestFirstWithArtistsOrTheEmptyView() {
        assertEquals(View.VISIBLE, launchDownloads().findViewById<View>(R.id.txtEmpty).visibility)
        addMp3("Older", 1_000_000, listOf("Ana Vale", "The Lanterns"))
        addMp3("Newer", 2_000_000)
        val activity = launchDownloads()
        // Newer has no .json and shows Local File, while Older's two artists are joined with a
        // comma.
        assertEquals(listOf("Newer" to "Local File", "Older" to "Ana Vale, The Lanterns"), listed(activity).map { it.title to it.artist })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txtEmpty).visibility)
    }

    @Test
    fun tappingPlaysTheListFromTheSongAndDeletingThePlayingOneMovesOn() {
        addMp3("Older", 1_000_000)
        addMp3("Newer", 2_000_000)
        val activity = launchDownloads()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDownloads)
        // Row 1 is Older in newest-first order. Both files are queued, and playback starts from
        // Older.
        list.row(1).performClick()
        waitUntil { player.currentMediaItem?.mediaId == File(folder, "Older.mp3").absolutePath }
        assertEquals(2, player.mediaItemCount)

        // Deleting the playing file drops it from the queue and moves on to Newer.
        list.row(1).findViewById<View>(R.id.btnAction).performClick()
        waitUntil { player.mediaItemCount == 1 }
        assertEquals(File(folder, "Newer.mp3").absolutePath, player.currentMediaItem?.mediaId)
        assertFalse(File(folder, "Older.mp3").exists())
        waitUntil { listed(activity).map { it.title } == listOf("Newer") }
    }

    @Test
    fun aFinishedDownloadRefreshesTheList() {
        val activity = launchDownloads()
        addMp3("Fresh", 3_000_000)
        // The list reloads on the system's download-complete broadcast, without relaunching the
        // screen.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        waitUntil { listed(activity).map { it.title } == listOf("Fresh") }
    }
}
