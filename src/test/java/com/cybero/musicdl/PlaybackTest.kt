package com.cybero.musicdl

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.ui.FullPlayerActivity
import com.cybero.musicdl.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {

    @Test
    fun playingAResultStartsTheQueueAtTheTappedSong() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val box = activity.findViewById<EditText>(R.id.etSearch)
        box.setText("light")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val songs = activity.findViewById<RecyclerView>(R.id.recyclerSongs)
        waitUntil { songs.adapter!!.itemCount == 3 }
        songs.row(2).performClick()
        waitUntil { player.currentMediaItem?.mediaId == "s4" }
        assertEquals(2, player.mediaItemCount)
        assertTrue(player.playWhenReady)
        assertEquals(FullPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        for (i in 0 until 50) { waitUntil { true }; Thread.sleep(20); println("state=${player.playbackState} playing=${player.isPlaying} err=${player.playerError}") }
    }
}
