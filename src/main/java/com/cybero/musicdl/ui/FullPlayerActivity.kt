/*
 * Shows the song the shared player is on, with play or pause, previous, next and a seek bar,
 * through a MediaController connected to MusicService's session. The controller exists only from
 * onStart to onStop. onStart builds it asynchronously, setupController then hooks a listener,
 * fills the views and starts a one-second seek bar poll, and onStop stops the poll and releases
 * the controller. Until the connection completes, every control does nothing.
 */
package com.cybero.musicdl.ui

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.bumptech.glide.Glide
import com.cybero.musicdl.R
import com.cybero.musicdl.service.MusicService
import com.google.android.material.button.MaterialButton
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

class FullPlayerActivity : AppCompatActivity() {

    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the future is done and not cancelled, so get() here never waits; every caller
     * treats null as not connected.
     */
    private val controller: MediaController?
        get() = if (controllerFuture?.isDone == true && controllerFuture?.isCancelled == false) controllerFuture?.get() else null

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var imgArtwork: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtArtist: TextView
    private lateinit var btnPlayPause: MaterialButton
    private lateinit var seekBar: SeekBar

    /** Moves the seek bar with the position every second while the screen is started. */
    private val updateSeekAction = object : Runnable {
        override fun run() {
            controller?.let { player ->
                if (player.duration > 0) {
                    seekBar.max = player.duration.toInt()
                    seekBar.progress = player.currentPosition.toInt()
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_player)
        imgArtwork = findViewById(R.id.imgArtwork)
        txtTitle = findViewById(R.id.txtTitle)
        txtArtist = findViewById(R.id.txtArtist)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        seekBar = findViewById(R.id.seekBar)

        btnPlayPause.setOnClickListener {
            // Decides from the player's isPlaying, not from the icon.
            controller?.let { if (it.isPlaying) it.pause() else it.play() }
        }
        findViewById<MaterialButton>(R.id.btnPrevious).setOnClickListener { controller?.seekToPrevious() }
        findViewById<MaterialButton>(R.id.btnNext).setOnClickListener { controller?.seekToNext() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags seek. The poll's own progress updates arrive with fromUser false and
                // would otherwise seek on every tick.
                if (fromUser) controller?.seekTo(progress.toLong())
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    override fun onStart() {
        super.onStart()
        val sessionToken = SessionToken(this, ComponentName(this, MusicService::class.java))
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()
        // The listener runs once the future completes. setupController checks the controller
        // again, because onStop may have cancelled the future first.
        controllerFuture?.addListener({ setupController() }, MoreExecutors.directExecutor())
    }

    private fun setupController() {
        val player = controller ?: return
        player.addListener(object : Player.Listener {
            // onEvents arrives once per batch of player changes, so a new item, new metadata or a
            // play state change all redraw the screen.
            override fun onEvents(player: Player, events: Player.Events) = showSong(player)
        })
        showSong(player)
        handler.post(updateSeekAction)
    }

    private fun showSong(player: Player) {
        val metadata = player.mediaMetadata
        txtTitle.text = metadata.title ?: ""
        txtArtist.text = metadata.artist ?: ""
        btnPlayPause.setIconResource(if (player.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        Glide.with(this)
            .load(metadata.artworkUri?.toString() ?: "")
            .placeholder(R.drawable.ic_launcher_foreground)
            .into(imgArtwork)
    }

    override fun onStop() {
        // The poll stops before the controller is released, and the next onStart builds a new
        // connection.
        handler.removeCallbacks(updateSeekAction)
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onStop()
    }
}
