/*
 * Resolves the launcher activity through the package manager, drives it through Robolectric's
 * lifecycle, then reads the toolbar title, the search hint and three home sections from its views
 * and prints them. Each section pairs a container, whose visibility decides what is printed, with
 * a RecyclerView whose adapter supplies the item text.
 */
package com.cybero.musicdl

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.adapter.HorizontalSongAdapter
import com.cybero.musicdl.adapter.RecentSearchAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example of the README, kept out of the test run: with the host's part done (search
 * server, network, MusicService bound), launches the manifest's launcher activity and prints the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample : AppTest() {

    @Test
    fun start() {
        // The non-null assertion throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start, post-create, resume and visible, so views and adapters are
        // filled before they are read.
        val activity = Robolectric.buildActivity(screen, launch).setup().get()

        println("${activity.findViewById<Toolbar>(R.id.toolbar).title} | search box: ${activity.findViewById<EditText>(R.id.etSearch).hint}")
        val sections = listOf(
            Triple("Recent searches", R.id.sectionRecentSearches, R.id.recyclerRecentSearches),
            Triple("Recently played", R.id.sectionRecentlyPlayed, R.id.recyclerRecentlyPlayed),
            Triple("Downloaded", R.id.sectionDownloaded, R.id.recyclerDownloadedSummary)
        )
        for ((label, section, list) in sections) {
            // Song adapters are reduced to song names; any other adapter, or none, yields an empty
            // list.
            val items = when (val adapter = activity.findViewById<RecyclerView>(list).adapter) {
                is RecentSearchAdapter -> adapter.currentList
                is HorizontalSongAdapter -> adapter.currentList.map { it.name }
                else -> emptyList()
            }
            val shown = activity.findViewById<View>(section).visibility == View.VISIBLE
            // A section that is not VISIBLE prints "hidden (empty)" even if its adapter holds
            // items.
            println("$label: " + if (shown) items.joinToString() else "hidden (empty)")
        }
    }
}
