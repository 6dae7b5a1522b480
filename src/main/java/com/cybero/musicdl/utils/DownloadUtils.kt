/*
 * Saves a song into a MusicDL folder under the public Music directory, with artwork and a JSON
 * copy of the song as sibling files sharing one base name. Artwork and JSON are written on a
 * background thread, while the MP3 is handed to the system DownloadManager. The caller gets the
 * DownloadManager id, or -1 when the song has no download URL or setup throws. The background
 * thread starts before the URL check, so artwork and JSON can still be saved when -1 is returned,
 * and its errors are only printed.
 */
package com.cybero.musicdl.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.google.gson.Gson
import com.cybero.musicdl.model.Song
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.concurrent.thread

object DownloadUtils {
    fun downloadSong(context: Context, song: Song) : Long {
        try {
            val musicDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MusicDL")
            if (!musicDir.exists()) {
                musicDir.mkdirs()
            }
            
            // Characters not allowed in file names become underscores, so "AC/DC: Live" yields the
            // base name "AC_DC_ Live".
            val cleanFileName = song.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val musicFile = File(musicDir, "$cleanFileName.mp3")
            val imageFile = File(musicDir, "$cleanFileName.jpg")
            val jsonFile = File(musicDir, "$cleanFileName.json")

            // Download artwork and JSON in background thread
            thread {
                // Artwork and JSON share one try, so a failed artwork fetch also skips writing the
                // JSON file.
                try {
                    // Download Artwork
                    if (song.image.isNotEmpty()) {
                        val url = URL(song.image)
                        val connection = url.openConnection()
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                        connection.connect()
                        connection.getInputStream().use { input ->
                            FileOutputStream(imageFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }

                    // Save JSON
                    jsonFile.writeText(Gson().toJson(song))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Download MP3 using DownloadManager
            val downloadUrl = song.bestDownloadUrl ?: return -1L

            // The MP3 is written straight into musicFile next to the artwork and JSON.
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(song.name)
                .setDescription(song.artistNames)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(musicFile))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setMimeType("audio/mpeg")

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once with the download's id while the transfer continues in the
            // system service.
            return downloadManager.enqueue(request)
        } catch(e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
            return -1L
        }
    }
}
