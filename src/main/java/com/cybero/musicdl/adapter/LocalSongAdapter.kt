/*
 * Lists device files in the shared song row. A row tap calls onPlay and the action button,
 * labelled with R.string.delete, calls onDelete, each with the bound LocalSong. Rows are diffed by
 * LocalSong.id.
 */
package com.cybero.musicdl.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.cybero.musicdl.R
import com.cybero.musicdl.model.LocalSong

class LocalSongAdapter(
    private val onPlay: (LocalSong) -> Unit,
    private val onDelete: (LocalSong) -> Unit
) : ListAdapter<LocalSong, SongRowHolder>(ItemDiff { it.id }) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SongRowHolder.create(parent)

    override fun onBindViewHolder(holder: SongRowHolder, position: Int) {
        val song = getItem(position)
        holder.bind(song.title, song.artist, song.image, R.string.delete, { onPlay(song) }, { onDelete(song) })
    }
}
