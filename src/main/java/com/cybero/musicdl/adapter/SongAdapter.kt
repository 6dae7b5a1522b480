/*
 * Binds search results into the item_song row. SongRowHolder owns that row's views and listener
 * wiring and is shared with LocalSongAdapter, so each adapter only picks the texts, image, button
 * label and two callbacks. Here a row tap plays the Song and the button downloads it.
 */
package com.cybero.musicdl.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cybero.musicdl.R
import com.cybero.musicdl.model.Song
import com.google.android.material.button.MaterialButton

/** A song row of R.layout.item_song: artwork, title, artist and one action button. */
class SongRowHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val imgArtwork: ImageView = view.findViewById(R.id.imgArtwork)
    private val txtTitle: TextView = view.findViewById(R.id.txtTitle)
    private val txtArtist: TextView = view.findViewById(R.id.txtArtist)
    private val btnAction: MaterialButton = view.findViewById(R.id.btnAction)

    /**
     * action is a string resource id for the button label. Both listeners are replaced on every
     * bind, so a recycled row never fires the previous item's callbacks.
     */
    fun bind(title: String, artist: String, image: String, action: Int, onClick: () -> Unit, onAction: () -> Unit) {
        txtTitle.text = title
        txtArtist.text = artist
        btnAction.setText(action)
        Glide.with(imgArtwork).load(image).placeholder(R.drawable.ic_launcher_foreground).into(imgArtwork)
        itemView.setOnClickListener { onClick() }
        btnAction.setOnClickListener { onAction() }
    }

    companion object {
        /**
         * Inflated with attachToRoot false, because RecyclerView adds the row to parent itself.
         */
        fun create(parent: ViewGroup) =
            SongRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))
    }
}

class SongAdapter(
    private val onPlay: (Song) -> Unit,
    private val onDownload: (Song) -> Unit
) : ListAdapter<Song, SongRowHolder>(ItemDiff { it.id }) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SongRowHolder.create(parent)

    override fun onBindViewHolder(holder: SongRowHolder, position: Int) {
        val song = getItem(position)
        // The artist line is artistNames, the artists joined with commas.
        holder.bind(song.name, song.artistNames, song.image, R.string.download, { onPlay(song) }, { onDownload(song) })
    }
}
