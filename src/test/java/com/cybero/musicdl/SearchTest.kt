/*
 * Checks searching from MainActivity against the local search server: typed, blank, unmatched,
 * offline and spoken queries, and the saved list of recent searches. Results are read from
 * SongAdapter's current list, so each check waits for the asynchronous reply.
 */
package com.cybero.musicdl

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.adapter.RecentSearchAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    @Test
    fun typedQueryListsTheServersMatches() {
        val activity = launchMain()
        search(activity, "LIGHT")
        waitUntil { results(activity).isNotEmpty() }
        // Matching ignores case: "LIGHT" finds all three titles, in the server's order.
        assertEquals(listOf("Morning Light", "Lighthouse", "Daylight Drive"), results(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutHomeContent).visibility)
    }

    @Test
    fun noMatchShowsTheEmptySearchViewAndABlankQueryIsIgnored() {
        val activity = launchMain()
        // A blank query is ignored: home stays and nothing is saved to recent searches.
        search(activity, "   ")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutHomeContent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sectionRecentSearches).visibility)
        search(activity, "zzz")
        // An unmatched query shows the empty-search view instead of the list.
        waitUntil { activity.findViewById<View>(R.id.layoutEmptySearch).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerSongs).visibility)
    }

    @Test
    fun offlineShowsNoInternetAndRetrySearchesOnceOnline() {
        val activity = launchMain()
        setOnline(false)
        search(activity, "ana")
        // Offline, the no-internet view shows right away, without any wait.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutNoInternet).visibility)
        setOnline(true)
        // Retry repeats the last query, "ana", now that the network is back.
        activity.findViewById<View>(R.id.btnRetry).performClick()
        waitUntil { results(activity) == listOf("Morning Light", "Night/Day") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutNoInternet).visibility)
    }

    @Test
    fun voiceResultFillsTheBoxAndSearches() {
        val activity = launchMain()
        activity.findViewById<View>(R.id.btnVoiceSearch).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("kite hill", "kite pill"))
        // The first recognition result becomes the query.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, spoken)
        assertEquals("kite hill", activity.findViewById<EditText>(R.id.etSearch).text.toString())
        waitUntil { results(activity) == listOf("Lighthouse", "Daylight Drive") }
    }

    @Test
    fun searchesAreSavedUpToTenTappedToSearchAgainAndCleared() {
        val activity = launchMain()
        // Searches made offline are still saved to the recent list.
        setOnline(false)
        (1..11).forEach { search(activity, "song $it") }
        search(activity, "kite")
        activity.findViewById<View>(R.id.btnClearSearch).performClick()
        val recent = activity.findViewById<RecyclerView>(R.id.recyclerRecentSearches)
        waitUntil { recent.adapter!!.itemCount > 0 }
        val saved = (recent.adapter as RecentSearchAdapter).currentList
        // Twelve queries went in, but only ten are kept.
        assertEquals(10, saved.size)

        setOnline(true)
        // Tapping a saved query searches it again.
        recent.row(saved.indexOf("kite")).performClick()
        waitUntil { results(activity) == listOf("Lighthouse", "Daylight Drive") }
        activity.findViewById<View>(R.id.btnClearRecentSearches).performClick()
        // Clearing empties the list and hides its section.
        waitUntil { recent.adapter!!.itemCount == 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sectionRecentSearches).visibility)
    }
}
