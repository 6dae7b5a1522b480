/*
 * Lists the .mp3 files in the public Music/MusicDL folder as local songs, plays them through a
 * media controller connected to MusicService, and deletes them, while a mini player mirrors the
 * controller's current item and progress. loadDownloads builds the list by pairing each mp3 with
 * an optional .json metadata file and .jpg cover of the same base name. It runs on create, after
 * each DownloadManager completion broadcast and after a delete. The controller future is built in
 * onStart and released in onStop, and playback, queue cleanup and mini player updates only act
 * once it has connected. A main-looper handler polls progress once a second while playing.
 */
package com.cybero.musicdl.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.Gson
import com.cybero.musicdl.R
import com.cybero.musicdl.adapter.LocalSongAdapter
import com.cybero.musicdl.model.LocalSong
import com.cybero.musicdl.model.Song
import com.cybero.musicdl.service.MusicService
import java.io.File

class DownloadsActivity : AppCompatActivity() {

    /**
     * Set in onStart and handed to MediaController.releaseFuture in onStop; each later onStart
     * replaces it with a new future.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run updates the bar and posts itself again 1000 ms later, so the loop keeps going until
     * removeCallbacks clears every pending copy of this runnable.
     */
    private val updateProgressAction = object : Runnable {
        override fun run() {
            updateMiniProgress()
            handler.postDelayed(this, 1000)
        }
    }

    private lateinit var adapter: LocalSongAdapter
    private lateinit var recyclerDownloads: RecyclerView
    private lateinit var txtEmpty: TextView

    // Mini Player
    private lateinit var miniPlayer: MaterialCardView
    private lateinit var imgCurrentSong: ShapeableImageView
    private lateinit var txtCurrentSongName: TextView
    private lateinit var txtCurrentArtist: TextView
    private lateinit var btnMiniPlay: MaterialButton
    private lateinit var songProgress: ProgressBar

    /**
     * Returns null until the controller has connected and once its future is released (cancelled);
     * the isDone check means get() never blocks the main thread.
     */
    private val mediaController: MediaController?
        get() = if (controllerFuture?.isDone == true && controllerFuture?.isCancelled == false) controllerFuture?.get() else null

    /**
     * Reloads the whole list on any download completion broadcast, whichever download finished and
     * whatever file it produced.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                loadDownloads()
            }
        }
    }

    /**
     * Views must be bound and the adapter created before loadDownloads, which touches txtEmpty and
     * adapter. The receiver stays registered until onDestroy, so it also reloads while the
     * activity is stopped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)

        initViews()
        setupRecyclerView()
        loadDownloads()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 a receiver export flag is required. Exported lets the system
        // DownloadManager's broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(downloadReceiver, filter)
        }
    }

    private fun initViews() {
        recyclerDownloads = findViewById(R.id.recyclerDownloads)
        txtEmpty = findViewById(R.id.txtEmpty)

        miniPlayer = findViewById(R.id.miniPlayer)
        imgCurrentSong = findViewById(R.id.imgCurrentSong)
        txtCurrentSongName = findViewById(R.id.txtCurrentSongName)
        txtCurrentArtist = findViewById(R.id.txtCurrentArtist)
        btnMiniPlay = findViewById(R.id.btnMiniPlay)
        songProgress = findViewById(R.id.songProgress)

        // Does nothing while no controller is connected. The icon is not switched here but by
        // onIsPlayingChanged once playback actually changes.
        btnMiniPlay.setOnClickListener {
            mediaController?.let {
                if (it.isPlaying) it.pause() else it.play()
            }
        }

        miniPlayer.setOnClickListener {
            val intent = Intent(this, FullPlayerActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupRecyclerView() {
        adapter = LocalSongAdapter(
            { song -> playLocalSong(song) },
            { song -> deleteLocalSong(song) }
        )
        recyclerDownloads.layoutManager = LinearLayoutManager(this)
        recyclerDownloads.adapter = adapter
    }

    private fun loadDownloads() {
        // Only files directly inside this folder are listed, not subfolders.
        val musicDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MusicDL")

        if (!musicDir.exists()) {
            txtEmpty.visibility = View.VISIBLE
            adapter.submitList(emptyList())
            return
        }

        // The suffix check is case-sensitive, so "Song.MP3" is not listed. listFiles returns null
        // when the path is not a readable directory, which isNullOrEmpty also covers.
        val files = musicDir.listFiles { _, name -> name.endsWith(".mp3") }
        if (files.isNullOrEmpty()) {
             txtEmpty.visibility = View.VISIBLE
             adapter.submitList(emptyList())
        } else {
            txtEmpty.visibility = View.GONE
            val gson = Gson()
            // For "Track.mp3" this looks for "Track.json" and "Track.jpg" beside it. With neither
            // file, artist stays "Local File" and image stays empty.
            val localSongs = files.map { file ->
                val jsonFile = File(musicDir, "${file.nameWithoutExtension}.json")
                val imageFile = File(musicDir, "${file.nameWithoutExtension}.jpg")

                var artist = "Local File"
                var image = ""

                // A json file that fails to read or parse keeps the default artist. The exception
                // is only logged, so one bad file does not drop the rest of the list.
                if (jsonFile.exists()) {
                    try {
                        val song = gson.fromJson(jsonFile.readText(), Song::class.java)
                        artist = song.artistNames
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (imageFile.exists()) {
                    image = Uri.fromFile(imageFile).toString()
                }

                // id and path both hold the absolute path. deleteLocalSong matches controller
                // media ids against this id.
                LocalSong(
                    id = file.absolutePath,
                    title = file.nameWithoutExtension,
                    artist = artist,
                    path = file.absolutePath,
                    size = file.length(),
                    dateAdded = file.lastModified(),
                    image = image
                )
            }.sortedByDescending { it.dateAdded }
            
            adapter.submitList(localSongs)
        }
    }

    /**
     * Replaces the controller's whole queue with every listed song in displayed order, starting at
     * the tapped song from position 0.
     */
    private fun playLocalSong(song: LocalSong) {
        // currentList is the list last submitted to the adapter, so queue indexes line up with the
        // rows shown.
        val songs = adapter.currentList

        val mediaItems = songs.map { localSong ->
            MediaItem.Builder()
                .setMediaId(localSong.id)
                .setUri(Uri.parse(localSong.path))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(localSong.title)
                        .setArtist(localSong.artist)
                        .setArtworkUri(if (localSong.image.isNotEmpty()) Uri.parse(localSong.image) else null)
                        .build()
                )
                .build()
        }

        // indexOf relies on LocalSong equality and gives -1 if the song is no longer in the
        // submitted list, in which case nothing is played.
        val selectedIndex = songs.indexOf(song)
        if (selectedIndex == -1) return

        // Without a connected controller nothing plays and the player screen is not opened.
        mediaController?.let { controller ->
            controller.setMediaItems(mediaItems, selectedIndex, 0L)
            controller.prepare()
            controller.play()
            
            Toast.makeText(this, "Playing: ${song.title}", Toast.LENGTH_SHORT).show()
            
            val intent = Intent(this, FullPlayerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The song is removed from the controller's queue before its file is deleted.
     */
    private fun deleteLocalSong(song: LocalSong) {
        mediaController?.let {
            val currentMediaItem = it.currentMediaItem
            // If the deleted song is the current item, playback first moves off it. A single-item
            // queue is stopped; otherwise playback goes to the next item, or to the previous one
            // if it was last. Example: with queue A, B, C playing C, deleting C seeks to B, then
            // removes C at index 2.
            if (currentMediaItem?.mediaId == song.id) {
                 if (it.mediaItemCount == 1) {
                     it.stop()
                 } else {
                     if (it.hasNextMediaItem()) {
                         it.seekToNext()
                     } else if (it.hasPreviousMediaItem()) {
                         it.seekToPreviousMediaItem()
                     }
                     // The index is searched by mediaId after the seek, and only the first match
                     // is removed.
                     for (i in 0 until it.mediaItemCount) {
                        if (it.getMediaItemAt(i).mediaId == song.id) {
                            it.removeMediaItem(i)
                            break
                        }
                     }
                 }
            } else {
                for (i in 0 until it.mediaItemCount) {
                    if (it.getMediaItemAt(i).mediaId == song.id) {
                        it.removeMediaItem(i)
                        break
                    }
                }
            }
        }

        // Queue removal has already happened even if deleting the file fails. On success the
        // reload also shows the empty text when the last mp3 is gone.
        val file = File(song.path)
        if (file.exists() && file.delete()) {
            loadDownloads()
            Toast.makeText(this, "Deleted: ${song.title}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Failed to delete file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Also makes the card visible. The placeholder stands in until the cover is loaded.
     */
    private fun updateMiniPlayer(title: String, artist: String, imageUrl: String) {
        miniPlayer.visibility = View.VISIBLE
        txtCurrentSongName.text = title
        txtCurrentArtist.text = artist
        
        Glide.with(this)
            .load(imageUrl)
            .placeholder(R.drawable.ic_launcher_foreground)
            .into(imgCurrentSong)
    }

    /**
     * Computes a whole-number percentage, rounded down by Long division. Example: 59,999 ms of
     * 180,000 ms gives 5,999,900 / 180,000 = 33. While the duration is zero or unknown (negative),
     * the bar is left unchanged.
     */
    private fun updateMiniProgress() {
        val controller = mediaController ?: return
        if (controller.duration > 0) {
            val progress = (controller.currentPosition * 100 / controller.duration).toInt()
            songProgress.progress = progress
        }
    }

    override fun onStart() {
        super.onStart()
        val sessionToken = SessionToken(this, ComponentName(this, MusicService::class.java))
        // A new controller connection is started on every onStart. The directExecutor runs
        // setupController on whichever thread completes the future.
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()

        controllerFuture?.addListener({
            setupController()
        }, MoreExecutors.directExecutor())
    }

    /**
     * Syncs the play icon, listens for later changes, and fills the mini player from whatever the
     * service already holds.
     */
    private fun setupController() {
        val controller = mediaController ?: return
        btnMiniPlay.setIconResource(if (controller.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)

        controller.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                btnMiniPlay.setIconResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
                // The progress loop runs only while playing and is removed on pause.
                if (isPlaying) handler.post(updateProgressAction) else handler.removeCallbacks(updateProgressAction)
            }

            // A track switch refreshes title, artist and cover. Missing fields show "Unknown" and
            // a missing cover passes an empty string to Glide.
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                updateMiniPlayer(
                    mediaMetadata.title?.toString() ?: "Unknown",
                    mediaMetadata.artist?.toString() ?: "Unknown",
                    mediaMetadata.artworkUri?.toString() ?: ""
                )
            }
        })

        // Listeners only report later changes, so a track already loaded when the activity starts
        // is shown here. Otherwise the mini player keeps its layout visibility.
        if (controller.currentMediaItem != null) {
            updateMiniPlayer(
                controller.mediaMetadata.title?.toString() ?: "Unknown",
                controller.mediaMetadata.artist?.toString() ?: "Unknown",
                controller.mediaMetadata.artworkUri?.toString() ?: ""
            )
            miniPlayer.visibility = View.VISIBLE
            if (controller.isPlaying) handler.post(updateProgressAction)
        }
    }

    /**
     * Polling stops before the controller is released, so no further progress updates are
     * scheduled.
     */
    override fun onStop() {
        handler.removeCallbacks(updateProgressAction)
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onStop()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }
}
