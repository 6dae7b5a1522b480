/*
 * Keeps one ExoPlayer in a MediaSession that every connecting controller shares. The session lives
 * from onCreate to onDestroy, and once it is gone onGetSession returns null.
 */
package com.cybero.musicdl.service

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Holds the player; the screens set its queue and control it through a MediaController. */
class MusicService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Releases the player before the session that wraps it.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
