/*
 * Checks playback through the shared player. Tapping a result queues the playable results and
 * starts from the tapped one, recently played grows but stays at 20, and the mini and full players
 * follow the player. queue() reads media ids straight from the service's player, so assertions see
 * what the session really holds.
 */
package com.cybero.musicdl

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.adapter.HorizontalSongAdapter
import com.cybero.musicdl.model.DownloadLink
import com.cybero.musicdl.model.Song
import com.cybero.musicdl.ui.FullPlayerActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {

    private fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    @Test
    fun playingAResultQueuesFromTheTappedSongAndJoinsRecentlyPlayed() {
        val link = listOf(DownloadLink("320kbps", "http://127.0.0.1:8808/files/song4.mp3"))
        // Twenty earlier plays fill the list, so one more play shows the cap of 20.
        val earlier = (1..20).map { Song("p$it", "Earlier $it", listOf("Someone"), "", link) }
        app.getSharedPreferences("music_dl", Context.MODE_PRIVATE).edit()
            .putString("recently_played", Gson().toJson(earlier)).commit()
        val activity = launchMain()

        tapResult(activity, "light", 2) // Lighthouse, listed before it, has no links
        waitUntil { player.currentMediaItem?.mediaId == "s4" }
        // Only the two playable results are queued, and playback starts at the tapped s4.
        assertEquals(listOf("s1", "s4"), queue())
        assertTrue(player.playWhenReady)
        // Playing also opens the full player screen.
        assertEquals(FullPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val played = activity.findViewById<RecyclerView>(R.id.recyclerRecentlyPlayed)
        // The new play goes to the front of the list.
        waitUntil { (played.adapter as HorizontalSongAdapter).currentList.first().id == "s4" }
        assertEquals(20, played.adapter!!.itemCount)

        activity.findViewById<View>(R.id.btnClearSearch).performClick()
        // Row 1 is now p1, behind s4. Playing it queues the whole recently played list of 20
        // items.
        played.row(1).performClick()
        waitUntil { player.currentMediaItem?.mediaId == "p1" }
        assertEquals(20, player.mediaItemCount)
        activity.findViewById<View>(R.id.btnClearRecentlyPlayed).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sectionRecentlyPlayed).visibility)
    }

    @Test
    fun miniPlayerShowsThePlayingSongAndTogglesPlayPause() {
        val activity = launchMain()
        // Position 1 of the "kite" results is Daylight Drive.
        tapResult(activity, "kite", 1)
        val title = activity.findViewById<TextView>(R.id.txtCurrentSongName)
        waitUntil { title.text.toString() == "Daylight Drive" && player.isPlaying }
        assertEquals("Kite Hill", activity.findViewById<TextView>(R.id.txtCurrentArtist).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.miniPlayer).visibility)

        val button = activity.findViewById<View>(R.id.btnMiniPlay)
        button.performClick()
        // One tap pauses and a second tap resumes, as seen on playWhenReady.
        waitUntil { !player.playWhenReady }
        button.performClick()
        waitUntil { player.playWhenReady }
    }

    @Test
    fun fullPlayerShowsTheCurrentSongAndNextMovesOn() {
        tapResult(launchMain(), "light", 0)
        waitUntil { player.currentMediaItem?.mediaId == "s1" }
        // The item's URI points at the server's file for s1.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/song1.mp3"))

        // The full player is built fresh and must connect on its own to the session that is
        // already playing.
        val screen = Robolectric.buildActivity(FullPlayerActivity::class.java).setup().get()
        val title = screen.findViewById<TextView>(R.id.txtTitle)
        waitUntil { title.text.toString() == "Morning Light" }
        assertEquals("Ana Vale", screen.findViewById<TextView>(R.id.txtArtist).text.toString())
        // Next moves from s1 to s4, because Lighthouse was never queued.
        screen.findViewById<View>(R.id.btnNext).performClick()
        waitUntil { title.text.toString() == "Daylight Drive" }
        assertEquals("s4", player.currentMediaItem?.mediaId)
    }
}
