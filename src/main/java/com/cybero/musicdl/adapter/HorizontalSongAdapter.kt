/*
 * Shows songs as artwork tiles with a title and hands the tapped Song to onClick. ItemDiff
 * compares items by id, so a resubmitted list keeps the tiles whose song id is still present and
 * rebinds only the ones that changed.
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

class HorizontalSongAdapter(
    private val onClick: (Song) -> Unit
) : ListAdapter<Song, HorizontalSongAdapter.ViewHolder>(ItemDiff { it.id }) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgArtwork: ImageView = view.findViewById(R.id.imgArtwork)
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_horizontal_song, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = getItem(position)
        holder.txtTitle.text = song.name
        // The placeholder stays until the image at song.image has loaded.
        Glide.with(holder.imgArtwork).load(song.image).placeholder(R.drawable.ic_launcher_foreground).into(holder.imgArtwork)
        // The listener is set on every bind, so a recycled tile always reports the song it shows
        // now.
        holder.itemView.setOnClickListener { onClick(song) }
    }
}
