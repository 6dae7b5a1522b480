package com.cybero.musicdl

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.adapter.SongAdapter
import com.cybero.musicdl.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    private fun search(activity: MainActivity, query: String) {
        val box = activity.findViewById<EditText>(R.id.etSearch)
        box.setText(query)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun results(activity: MainActivity) =
        (activity.findViewById<RecyclerView>(R.id.recyclerSongs).adapter as SongAdapter).currentList.map { it.name }

    @Test
    fun typedQueryListsTheServersMatches() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        search(activity, "LIGHT")
        waitUntil { results(activity).isNotEmpty() }
        assertEquals(listOf("Morning Light", "Lighthouse", "Daylight Drive"), results(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutHomeContent).visibility)
    }
}
