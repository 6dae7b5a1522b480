/*
 * Gives every list adapter one DiffUtil callback, keyed by a lambda the adapter passes in: a song
 * id, or a whole query string.
 */
package com.cybero.musicdl.adapter

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/** Items are the same when their keys are equal, and unchanged when they are equal. */
class ItemDiff<T : Any>(private val key: (T) -> Any) : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = key(oldItem) == key(newItem)

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}
