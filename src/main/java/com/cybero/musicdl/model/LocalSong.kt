/*
 * One audio file on the device, as the downloads screen lists it.
 */
package com.cybero.musicdl.model

data class LocalSong(
    val id: String,
    val title: String,
    val artist: String,
    val path: String,
    val size: Long,
    val dateAdded: Long,
    val image: String
)
