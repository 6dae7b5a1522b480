/*
 * Runs the app's home and search screen: a query typed, spoken or picked from recent searches is
 * sent to the remote API, and the results are listed, while the home panel shows recent searches,
 * recently played songs and downloaded files. Tapping a result saves it to a recently played list
 * kept as JSON in shared preferences. It then builds a queue from the visible list, hands the
 * queue to a MediaController connected to MusicService and opens the full player. Download
 * requests go through DownloadUtils, and a main-thread Handler polls DownloadManager once a second
 * to fill a progress card. The same Handler drives a one-second mini-player progress tick while
 * playback runs. The controller connects in onStart and is released in onStop, so every playback
 * path treats it as possibly null.
 */
package com.cybero.musicdl.ui

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cybero.musicdl.R
import com.cybero.musicdl.adapter.HorizontalSongAdapter
import com.cybero.musicdl.adapter.RecentSearchAdapter
import com.cybero.musicdl.adapter.SongAdapter
import com.cybero.musicdl.api.RetrofitClient
import com.cybero.musicdl.model.DownloadLink
import com.cybero.musicdl.model.Song
import com.cybero.musicdl.service.MusicService
import com.cybero.musicdl.utils.DownloadUtils
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Every view is bound once in initViews; reading any of these lateinit fields before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var etSearch: TextInputEditText
    private lateinit var btnClearSearch: ImageView
    private lateinit var btnGoToDownloads: MaterialButton
    private lateinit var recyclerSongs: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutNoInternet: View
    private lateinit var btnRetry: MaterialButton
    private lateinit var cardDownloadProgress: MaterialCardView
    private lateinit var downloadProgressIndicator: CircularProgressIndicator
    private lateinit var txtDownloadStatus: TextView
    private lateinit var txtDownloadPercent: TextView
    private lateinit var miniPlayer: MaterialCardView
    private lateinit var imgCurrentSong: ShapeableImageView
    private lateinit var txtCurrentSongName: TextView
    private lateinit var txtCurrentArtist: TextView
    private lateinit var btnMiniPlay: MaterialButton
    private lateinit var songProgress: ProgressBar

    // Home screen views
    private lateinit var layoutHomeContent: View
    /**
     * Shown only when a search returns a false status or no results; performSearch, showHome and
     * searchSongs each hide it again.
     */
    private lateinit var layoutEmptySearch: View
    private lateinit var btnVoiceSearch: ImageView
    private lateinit var btnClearRecentSearches: MaterialButton
    private lateinit var btnClearRecentlyPlayed: MaterialButton
    private lateinit var recyclerRecentSearches: RecyclerView
    private lateinit var recyclerRecentlyPlayed: RecyclerView
    private lateinit var recyclerDownloadedSummary: RecyclerView

    // Adapters
    private lateinit var adapter: SongAdapter
    private lateinit var recentSearchAdapter: RecentSearchAdapter
    /**
     * The two horizontal adapters are separate instances, and playSong reuses their current lists
     * as playback queues.
     */
    private lateinit var recentlyPlayedAdapter: HorizontalSongAdapter
    private lateinit var downloadedSummaryAdapter: HorizontalSongAdapter

    /**
     * Created in onStart and released in onStop, so a fresh connection to MusicService is made
     * each time the activity becomes visible.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Yields null until the connection future completes, and after onStop cancels it, so every
     * caller treats null as "not connected" and does nothing. Once isDone is true, get() returns at
     * once instead of blocking the main thread.
     */
    private val controller: MediaController?
        get() = if (controllerFuture?.isDone == true && controllerFuture?.isCancelled == false) controllerFuture?.get() else null

    /**
     * Main-thread handler shared by the mini-player progress tick and by every download poller;
     * onDestroy clears both kinds at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays -1 until startDownload receives an id other than -1L; trackDownloadProgress reads it
     * only at the moment it is called, to build its query.
     */
    private var currentDownloadId = -1L

    /**
     * Refreshes the mini progress bar and reposts itself every 1000 ms; it is posted when playback
     * starts and removed when playback pauses and in onStop.
     */
    private val updateProgressAction = object : Runnable {
        override fun run() {
            updateMiniProgress()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity reaches STARTED, as the
     * Activity Result API requires; the callback acts only on RESULT_OK.
     */
    private val voiceSearchLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only the first returned candidate is used; a cancelled recognition or an empty
            // result list changes nothing.
            val results = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!results.isNullOrEmpty()) {
                val spokenText = results[0]
                // Spoken text is searched as returned, without the trim applied to typed queries,
                // so it is also saved to recent searches untrimmed.
                etSearch.setText(spokenText)
                performSearch(spokenText)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Order matters: views must be bound before the other setup calls touch them, and the
        // adapters must exist before loadHomeContent submits lists to them.
        initViews()
        setupNavigation()
        setupRecyclerViews()
        setupListeners()
        loadHomeContent()
    }

    private fun initViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        toolbar = findViewById(R.id.toolbar)
        etSearch = findViewById(R.id.etSearch)
        btnClearSearch = findViewById(R.id.btnClearSearch)
        btnGoToDownloads = findViewById(R.id.btnGoToDownloads)
        recyclerSongs = findViewById(R.id.recyclerSongs)
        progressBar = findViewById(R.id.progressBar)
        layoutNoInternet = findViewById(R.id.layoutNoInternet)
        btnRetry = findViewById(R.id.btnRetry)
        layoutHomeContent = findViewById(R.id.layoutHomeContent)
        layoutEmptySearch = findViewById(R.id.layoutEmptySearch)
        btnVoiceSearch = findViewById(R.id.btnVoiceSearch)
        btnClearRecentSearches = findViewById(R.id.btnClearRecentSearches)
        btnClearRecentlyPlayed = findViewById(R.id.btnClearRecentlyPlayed)
        recyclerRecentSearches = findViewById(R.id.recyclerRecentSearches)
        recyclerRecentlyPlayed = findViewById(R.id.recyclerRecentlyPlayed)
        recyclerDownloadedSummary = findViewById(R.id.recyclerDownloadedSummary)

        cardDownloadProgress = findViewById(R.id.cardDownloadProgress)
        downloadProgressIndicator = findViewById(R.id.downloadProgressIndicator)
        txtDownloadStatus = findViewById(R.id.txtDownloadStatus)
        txtDownloadPercent = findViewById(R.id.txtDownloadPercent)

        miniPlayer = findViewById(R.id.miniPlayer)
        imgCurrentSong = findViewById(R.id.imgCurrentSong)
        txtCurrentSongName = findViewById(R.id.txtCurrentSongName)
        txtCurrentArtist = findViewById(R.id.txtCurrentArtist)
        btnMiniPlay = findViewById(R.id.btnMiniPlay)
        songProgress = findViewById(R.id.songProgress)
    }

    private fun setupNavigation() {
        setSupportActionBar(toolbar)
        // The toggle draws the drawer icon and listens to drawer motion; syncState makes the icon
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.open, R.string.close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Returning true marks the item as selected; the drawer closes after every item, including
        // ids not handled in the when.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_home -> showHome()
                R.id.nav_downloads -> {
                    startActivity(Intent(this, DownloadsActivity::class.java))
                }
                R.id.nav_about -> {
                    startActivity(Intent(this, AboutActivity::class.java))
                }
            }
            drawerLayout.closeDrawer(GravityCompat.START)
            true
        }
    }

    private fun setupRecyclerViews() {
        // Main search results
        adapter = SongAdapter(
            { song ->
                addToRecentlyPlayed(song)
                // The song is recorded before playback; addToRecentlyPlayed reloads the home
                // lists, but playSong still picks the search list because recyclerSongs is checked
                // first while it is visible.
                playSong(song)
            },
            { song ->
                if (song.bestDownloadUrl != null) {
                    // Only songs that report a download URL reach startDownload; the others get
                    // the toast below.
                    startDownload(song)
                } else {
                    Toast.makeText(this, "No download URL available", Toast.LENGTH_SHORT).show()
                }
            }
        )
        recyclerSongs.layoutManager = LinearLayoutManager(this)
        recyclerSongs.adapter = adapter

        // Recent searches
        recentSearchAdapter = RecentSearchAdapter { query ->
            etSearch.setText(query)
            // Tapping a recent search fills the box and reruns the search, which also moves that
            // query to the front of the saved list.
            performSearch(query)
        }
        recyclerRecentSearches.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerRecentSearches.adapter = recentSearchAdapter

        // Recently played
        recentlyPlayedAdapter = HorizontalSongAdapter { song ->
            playSong(song)
        }
        // Taps on this rail and on the downloaded rail go straight to playSong without
        // addToRecentlyPlayed, so replaying from a rail leaves the saved order unchanged.
        recyclerRecentlyPlayed.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerRecentlyPlayed.adapter = recentlyPlayedAdapter

        // Downloaded summary
        downloadedSummaryAdapter = HorizontalSongAdapter { song ->
            playSong(song)
        }
        recyclerDownloadedSummary.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerDownloadedSummary.adapter = downloadedSummaryAdapter
    }

    private fun setupListeners() {
        // Search text change listener
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button is visible only while the box holds text.
                btnClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Search on focus (show home content)
        etSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && etSearch.text.isNullOrEmpty()) {
                // Only refreshes the home lists and does not switch panels, so search results stay
                // on screen if they are showing.
                loadHomeContent()
            }
        }

        // Enter key search
        etSearch.setOnEditorActionListener { _, _, _ ->
            val query = etSearch.text.toString().trim()
            // Every editor action, including Enter, is consumed by returning true; a blank or
            // whitespace-only query does nothing.
            if (query.isNotEmpty()) {
                performSearch(query)
            }
            true
        }

        // Clear search
        btnClearSearch.setOnClickListener {
            // Clearing the text also hides the clear button through the TextWatcher, before
            // showHome restores the home panel.
            etSearch.text?.clear()
            showHome()
        }

        // Retry button
        btnRetry.setOnClickListener {
            val query = etSearch.text.toString().trim()
            // Retry reuses the box's current text; if the user has emptied it, the tap does
            // nothing and the offline panel stays.
            if (query.isNotEmpty()) {
                performSearch(query)
            }
        }

        // Downloads button
        btnGoToDownloads.setOnClickListener {
            startActivity(Intent(this, DownloadsActivity::class.java))
        }

        // Voice search
        btnVoiceSearch.setOnClickListener {
            startVoiceSearch()
        }

        // Mini player play/pause
        btnMiniPlay.setOnClickListener {
            // Does nothing while no controller is connected; the icon changes through the player
            // listener set in setupController, not here.
            controller?.let {
                if (it.isPlaying) it.pause() else it.play()
            }
        }

        // Open full player
        miniPlayer.setOnClickListener {
            val intent = Intent(this, FullPlayerActivity::class.java)
            startActivity(intent)
        }

        // Clear recent searches
        btnClearRecentSearches.setOnClickListener {
            val prefs = getSharedPreferences("music_dl", MODE_PRIVATE)
            // With the key removed, loadHomeContent reads null, falls back to an empty list and
            // hides the section.
            prefs.edit().remove("recent_search_list").apply()
            loadHomeContent()
            Toast.makeText(this, "Recent searches cleared", Toast.LENGTH_SHORT).show()
        }

        // Clear recently played
        btnClearRecentlyPlayed.setOnClickListener {
            val prefs = getSharedPreferences("music_dl", MODE_PRIVATE)
            // Same pattern for the recently played key, whose null branch in loadHomeContent hides
            // that section.
            prefs.edit().remove("recently_played").apply()
            loadHomeContent()
            Toast.makeText(this, "Recently played cleared", Toast.LENGTH_SHORT).show()
        }

        // Enable marquee for song name
        txtCurrentSongName.isSelected = true
    }

    private fun startVoiceSearch() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now to search songs")
        }
        // launch throws when no activity can handle the speech intent, and the catch turns that
        // into a toast.
        try {
            voiceSearchLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Voice search not supported on this device", Toast.LENGTH_SHORT).show()
        }
    }

    private fun performSearch(query: String) {
        // Save recent search
        saveRecentSearch(query)

        // The query is saved before searchSongs checks the network, so searches made offline are
        // still recorded.
        layoutHomeContent.visibility = View.GONE
        layoutEmptySearch.visibility = View.GONE
        layoutNoInternet.visibility = View.GONE
        recyclerSongs.visibility = View.VISIBLE

        // searchSongs then chooses between the results, empty and offline panels.
        searchSongs(query)
    }

    private fun showHome() {
        // Unlike loadHomeContent, which only refreshes data, showHome also switches the visible
        // panel back to home.
        layoutHomeContent.visibility = View.VISIBLE
        recyclerSongs.visibility = View.GONE
        layoutEmptySearch.visibility = View.GONE
        layoutNoInternet.visibility = View.GONE
        loadHomeContent()
    }

    private fun loadHomeContent() {
        // Both lists live in the "music_dl" preferences as JSON strings: "recent_search_list"
        // holds query strings and "recently_played" holds serialized Song objects.
        val prefs = getSharedPreferences("music_dl", MODE_PRIVATE)
        val gson = Gson()

        // Load recent searches
        val recentSearches: List<String> = gson.fromJson(prefs.getString("recent_search_list", null), object : TypeToken<List<String>>() {}.type) ?: emptyList()
        // Gson returns null for a null string, so a missing key becomes an empty list and the
        // section is hidden.
        recentSearchAdapter.submitList(recentSearches)
        findViewById<View>(R.id.sectionRecentSearches).visibility = if (recentSearches.isEmpty()) View.GONE else View.VISIBLE

        // Load recently played
        val recentlyPlayedJson = prefs.getString("recently_played", null)
        if (recentlyPlayedJson != null) {
            // An existing but empty JSON array also hides the section, through the isEmpty check.
            val recentlyPlayed: List<Song> = gson.fromJson(recentlyPlayedJson, object : TypeToken<List<Song>>() {}.type)
            recentlyPlayedAdapter.submitList(recentlyPlayed)
            findViewById<View>(R.id.sectionRecentlyPlayed).visibility = if (recentlyPlayed.isEmpty()) View.GONE else View.VISIBLE
        } else {
            findViewById<View>(R.id.sectionRecentlyPlayed).visibility = View.GONE
        }

        // Load downloaded songs
        loadDownloadedSongs()
    }

    private fun saveRecentSearch(query: String) {
        val prefs = getSharedPreferences("music_dl", MODE_PRIVATE)
        // Kept as a JSON list, newest first, since a string set loses the order.
        val recent: MutableList<String> = Gson().fromJson(prefs.getString("recent_search_list", null), object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()

        // Remove if exists, add to front
        recent.remove(query)
        // Example: saved [rock, jazz, pop] plus a search for jazz gives [jazz, rock, pop];
        // matching is exact and case-sensitive.
        recent.add(0, query)

        // Keep only last 10
        if (recent.size > 10) recent.removeAt(10)

        // Each call adds one entry, so removing index 10 is enough to keep the list at 10 or
        // fewer; apply writes the change asynchronously.
        prefs.edit().putString("recent_search_list", Gson().toJson(recent)).apply()
    }

    private fun loadDownloadedSongs() {
        // Songs are read from the public Music/MusicDL directory, where a .json metadata file, an
        // .mp3 and an optional .jpg share one base name.
        val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MusicDL")
        val songs = mutableListOf<Song>()
        val gson = Gson()

        if (downloadDir.exists()) {
            val jsonFiles = downloadDir.listFiles { _, name -> name.endsWith(".json") }
            // Metadata files are taken newest first by last-modified time; a null listing produces
            // no songs.
            jsonFiles?.sortedByDescending { it.lastModified() }?.forEach { file ->
                try {
                    val json = file.readText()
                    val song = gson.fromJson(json, Song::class.java)
                    val audioFile = File(downloadDir, file.nameWithoutExtension + ".mp3")
                    val imageFile = File(downloadDir, file.nameWithoutExtension + ".jpg")

                    // A metadata file without its .mp3 is skipped, so only entries with audio on
                    // disk are listed.
                    if (audioFile.exists()) {
                        // Local artwork is preferred; otherwise the image value from the metadata
                        // is kept.
                        val artworkUri = if (imageFile.exists()) Uri.fromFile(imageFile).toString() else song.image
                        // The saved download links are replaced by a single link to the local
                        // audio file.
                        val updatedSong = song.copy(
                            image = artworkUri,
                            downloadLinks = listOf(DownloadLink("Local", Uri.fromFile(audioFile).toString()))
                        )
                        songs.add(updatedSong)
                    }
                } catch (e: Exception) {
                    // Unreadable or malformed metadata files are logged and skipped without
                    // stopping the scan.
                    e.printStackTrace()
                }
            }
        }

        // Also check for MP3 files without JSON metadata
        if (songs.isEmpty() && downloadDir.exists()) {
            // This fallback runs only when no metadata-backed song was found, and it then adds
            // every .mp3 that has no .json, in whatever order listFiles returns.
            val mp3Files = downloadDir.listFiles { _, name -> name.endsWith(".mp3") }
            mp3Files?.forEach { file ->
                val jsonFile = File(downloadDir, file.nameWithoutExtension + ".json")
                if (!jsonFile.exists()) {
                    songs.add(Song(
                        file.absolutePath,
                        file.nameWithoutExtension,
                        listOf("Local"),
                        "",
                        listOf(DownloadLink("320kbps", Uri.fromFile(file).toString()))
                    ))
                }
            }
        }

        // At most the first 10 songs are shown, and the section is hidden when none were found.
        downloadedSummaryAdapter.submitList(songs.take(10))
        findViewById<View>(R.id.sectionDownloaded).visibility = if (songs.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun addToRecentlyPlayed(song: Song) {
        val prefs = getSharedPreferences("music_dl", MODE_PRIVATE)
        val gson = Gson()
        val recentlyPlayedJson = prefs.getString("recently_played", null)
        val recentlyPlayed: MutableList<Song> = if (recentlyPlayedJson != null) {
            gson.fromJson(recentlyPlayedJson, object : TypeToken<MutableList<Song>>() {}.type)
        } else {
            mutableListOf()
        }

        // Remove if exists, add to front
        recentlyPlayed.removeAll { it.id == song.id }
        // Entries are matched by id, so replaying a song moves it to the front instead of
        // duplicating it; for example, [A, B, C] plus B gives [B, A, C].
        recentlyPlayed.add(0, song)

        // Keep only last 20
        if (recentlyPlayed.size > 20) recentlyPlayed.removeAt(20)

        // The list is capped at 20 the same way as recent searches, and loadHomeContent then
        // refreshes the rail at once.
        prefs.edit().putString("recently_played", gson.toJson(recentlyPlayed)).apply()
        loadHomeContent()
    }

    private fun startDownload(song: Song) {
        val id = DownloadUtils.downloadSong(this, song)
        // A returned id of -1L is treated as no download started, so no card, status or poller
        // appears.
        if (id != -1L) {
            // currentDownloadId must be set before trackDownloadProgress runs, because that call
            // captures it into its query.
            currentDownloadId = id
            cardDownloadProgress.visibility = View.VISIBLE
            txtDownloadStatus.text = getString(R.string.downloading_status, song.name)
            trackDownloadProgress()
            Snackbar.make(drawerLayout, getString(R.string.downloading_status, song.name), Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Polls DownloadManager for currentDownloadId every 1000 ms on the main handler. The id is
     * captured in the query when this is called, so a later download starts its own poller. It
     * ends when the download succeeds, fails or is no longer listed, or when the activity is
     * destroyed; any other state reschedules.
     */
    private fun trackDownloadProgress() {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(currentDownloadId)

        val timer = object : Runnable {
            override fun run() {
                // Each tick runs a fresh query, and the cursor is closed on every exit path below.
                val cursor = downloadManager.query(query)
                if (cursor.moveToFirst()) {
                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        cursor.close()
                        cardDownloadProgress.visibility = View.GONE
                        Snackbar.make(drawerLayout, getString(R.string.download_complete), Snackbar.LENGTH_LONG).show()
                        // Reloading the home lists makes the finished file appear in the
                        // downloaded rail.
                        loadHomeContent()
                        return
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        cursor.close()
                        cardDownloadProgress.visibility = View.GONE
                        // A failed download hides the card without any message.
                        return
                    }

                    // While the total size is not yet positive, the last shown percentage stays in
                    // place.
                    if (bytesTotal > 0) {
                        // 100L turns the multiplication into Long arithmetic, so it cannot
                        // overflow Int for files above about 21,474,836 bytes; for example,
                        // 1,500,000 of 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50.
                        val progress = (bytesDownloaded * 100L / bytesTotal).toInt()
                        downloadProgressIndicator.progress = progress
                        txtDownloadPercent.text = "$progress%"
                    }
                } else {
                    // The download was removed.
                    cursor.close()
                    cardDownloadProgress.visibility = View.GONE
                    return
                }
                cursor.close()
                // Any other status, such as pending, running or paused, reschedules the same
                // Runnable.
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(timer)
    }

    private fun searchSongs(query: String) {
        // Offline: the no-internet panel is shown and the search stops; performSearch has already
        // hidden the empty-search panel.
        if (!isNetworkAvailable()) {
            layoutNoInternet.visibility = View.VISIBLE
            recyclerSongs.visibility = View.GONE
            layoutHomeContent.visibility = View.GONE
            return
        }

        layoutNoInternet.visibility = View.GONE
        layoutHomeContent.visibility = View.GONE
        recyclerSongs.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        // The old results are dimmed to mark loading until the finally block fades them back.
        recyclerSongs.alpha = 0.5f

        // lifecycleScope runs on the main dispatcher, so the view updates inside the coroutine
        // happen on the main thread.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.api.searchSongs(query = query)
                if (response.status && response.results.isNotEmpty()) {
                    adapter.submitList(response.results)
                    // New results always start from the top of the list.
                    recyclerSongs.scrollToPosition(0)
                    layoutEmptySearch.visibility = View.GONE
                } else {
                    // A false status and an empty result list are handled the same way.
                    layoutEmptySearch.visibility = View.VISIBLE
                    recyclerSongs.visibility = View.GONE
                }
            } catch (e: Exception) {
                // On an error the previous results stay in place and only a toast is shown.
                Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // finally runs for every outcome, so the spinner and the dimming are always
                // cleared.
                progressBar.visibility = View.GONE
                recyclerSongs.animate().alpha(1f).setDuration(300)
            }
        }
    }

    private fun playSong(song: Song) {
        // Find current list context
        val currentList = when {
            // The queue comes from whichever list is visible, checked in this order; on the home
            // screen, the recently played list is used over the downloaded rail whenever both
            // sections are shown.
            recyclerSongs.visibility == View.VISIBLE -> adapter.currentList
            findViewById<View>(R.id.sectionRecentlyPlayed).visibility == View.VISIBLE -> recentlyPlayedAdapter.currentList
            findViewById<View>(R.id.sectionDownloaded).visibility == View.VISIBLE -> downloadedSummaryAdapter.currentList
            else -> adapter.currentList
        }.let { list ->
            // If the clicked song is in the current list, use that list; otherwise use just this song
            if (list.any { it.id == song.id }) list else listOf(song)
        }

        // Songs without bestDownloadUrl are dropped, so positions in the queue can differ from
        // positions in the list.
        val mediaItems = currentList.mapNotNull { s ->
            s.bestDownloadUrl?.let { url ->
                MediaItem.Builder()
                    .setMediaId(s.id)
                    .setUri(url.toUri())
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(s.name)
                            .setArtist(s.artistNames)
                            .setArtworkUri(s.image.toUri())
                            .build()
                    )
                    .build()
            }
        }

        // Example: for the list [A without URL, B, C], tapping C gives items [B, C] and startIndex
        // 1; if the tapped song itself has no URL, nothing plays.
        val startIndex = mediaItems.indexOfFirst { it.mediaId == song.id }
        if (startIndex == -1) return

        // With no connected controller nothing plays, and the full player is not opened.
        controller?.apply {
            // Replaces any existing queue and starts the chosen item at position 0 ms.
            setMediaItems(mediaItems, startIndex, 0)
            prepare()
            play()

            // this@MainActivity is needed because inside apply the receiver is the controller.
            val intent = Intent(this@MainActivity, FullPlayerActivity::class.java)
            startActivity(intent)
        }
    }

    private fun updateMiniPlayer(title: String, artist: String, imageUrl: String) {
        // Also called from the player listener whenever the metadata changes, so the card tracks
        // the current item.
        miniPlayer.visibility = View.VISIBLE
        txtCurrentSongName.text = title
        txtCurrentArtist.text = artist

        // The placeholder shows while the artwork loads; DiskCacheStrategy.ALL caches both the
        // source and the resized image.
        Glide.with(this)
            .load(imageUrl)
            .placeholder(R.drawable.ic_launcher_foreground)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imgCurrentSong)
    }

    private fun updateMiniProgress() {
        val player = controller ?: return
        // Duration is not positive until the media is known, so the bar updates only after that;
        // for example, 30,000 of 120,000 ms gives 25.
        if (player.duration > 0) {
            val progress = (player.currentPosition * 100 / player.duration).toInt()
            songProgress.progress = progress
        }
    }

    override fun onStart() {
        super.onStart()
        // The token names MusicService, so the controller connects to the session that this
        // service exposes.
        val sessionToken = SessionToken(this, ComponentName(this, MusicService::class.java))
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()
        // directExecutor runs setupController on the thread that completes the future, or at once
        // if the future is already done.
        controllerFuture?.addListener({ setupController() }, MoreExecutors.directExecutor())
    }

    private fun setupController() {
        val player = controller ?: return

        // Syncs the icon with a session that may already be playing from an earlier visit.
        btnMiniPlay.setIconResource(
            if (player.isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )

        // Each onStart builds a new controller, so this listener belongs to that controller alone
        // and goes away when the controller is released in onStop.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                btnMiniPlay.setIconResource(
                    if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                )
                if (isPlaying) {
                    // The one-second progress tick starts and stops together with playback.
                    handler.post(updateProgressAction)
                } else {
                    handler.removeCallbacks(updateProgressAction)
                }
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                val title = mediaMetadata.title?.toString() ?: "Unknown"
                val artist = mediaMetadata.artist?.toString() ?: "Unknown"
                val artworkUrl = mediaMetadata.artworkUri?.toString() ?: ""
                updateMiniPlayer(title, artist, artworkUrl)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Refreshes the bar once when the media becomes ready, even while paused.
                if (playbackState == Player.STATE_READY) {
                    updateMiniProgress()
                }
            }
        })

        // Restores the mini player for media that is already loaded, for example after returning
        // from the full player.
        if (player.currentMediaItem != null) {
            val metadata = player.mediaMetadata
            val title = metadata.title?.toString() ?: "Unknown"
            val artist = metadata.artist?.toString() ?: "Unknown"
            val artworkUrl = metadata.artworkUri?.toString() ?: ""
            updateMiniPlayer(title, artist, artworkUrl)
            miniPlayer.visibility = View.VISIBLE
            if (player.isPlaying) {
                handler.post(updateProgressAction)
            }
            updateMiniProgress()
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Counts as online only with a Wi-Fi, cellular or Ethernet transport; other transports
        // return false, and the check does not test whether the network actually reaches the
        // internet.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    override fun onStop() {
        // Stops only the playback tick; download pollers keep running while the activity is
        // stopped.
        handler.removeCallbacks(updateProgressAction)
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onStop()
    }

    /** A download poller keeps running while stopped, so it is removed only here. */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
