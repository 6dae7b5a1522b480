/*
 * Checks the home screen. Each of the recent searches, recently played and downloaded sections
 * appears only when its list has items, and the drawer and clear button navigate. The data goes
 * through the same SharedPreferences keys and Music/MusicDL folder the app reads, so a fresh
 * launch picks it up.
 */
package com.cybero.musicdl

import android.content.Context
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.model.DownloadLink
import com.cybero.musicdl.model.Song
import com.cybero.musicdl.ui.AboutActivity
import com.cybero.musicdl.ui.DownloadsActivity
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    /**
     * Pairs each section container with the list inside it, so one loop checks both visibility and
     * item count.
     */
    private val sections = listOf(
        R.id.sectionRecentSearches to R.id.recyclerRecentSearches,
        R.id.sectionRecentlyPlayed to R.id.recyclerRecentlyPlayed,
        R.id.sectionDownloaded to R.id.recyclerDownloadedSummary
    )

    @Test
    fun eachHomeSectionShowsOnlyWhenItHasItems() {
        val empty = launchMain()
        // A fresh install has no saved searches, plays or files, so every section is hidden.
        sections.forEach { (section, _) -> assertEquals(View.GONE, empty.findViewById<View>(section).visibility) }

        val played = Song("s9", "Played", listOf("Someone"), "", listOf(DownloadLink("320kbps", "http://127.0.0.1:8808/files/song4.mp3")))
        // commit writes synchronously, so the data is stored before the second launch reads it.
        app.getSharedPreferences("music_dl", Context.MODE_PRIVATE).edit()
            .putString("recent_search_list", Gson().toJson(listOf("ana")))
            .putString("recently_played", Gson().toJson(listOf(played)))
            .commit()
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MusicDL")
        folder.mkdirs()
        // The file only has to exist with an .mp3 name for the downloaded section to list it.
        File(folder, "Local tune.mp3").writeBytes(ByteArray(8))

        val activity = launchMain()
        sections.forEach { (section, list) ->
            assertEquals(View.VISIBLE, activity.findViewById<View>(section).visibility)
            assertEquals(1, activity.findViewById<RecyclerView>(list).adapter!!.itemCount)
        }
    }

    @Test
    fun drawerOpensDownloadsAndAboutAndClearSearchReturnsHome() {
        val activity = launchMain()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        menu.performIdentifierAction(R.id.nav_downloads, 0)
        // Robolectric records each started intent without launching it, so the intents are read
        // back in order.
        assertEquals(DownloadsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_about, 0)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Launches the about screen once to check that its layout inflates.
        Robolectric.buildActivity(AboutActivity::class.java).setup()

        search(activity, "ana")
        waitUntil { results(activity).isNotEmpty() }
        activity.findViewById<View>(R.id.btnClearSearch).performClick()
        // Clearing the search hides the results and brings back the home content.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutHomeContent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerSongs).visibility)
    }
}
