/*
 * Models a search result with its artists and download links.
 */
package com.cybero.musicdl.model

data class DownloadLink(val quality: String, val url: String)

data class Song(
    val id: String,
    val name: String,
    val artists: List<String>,
    val image: String,
    val downloadLinks: List<DownloadLink>
) {
    /**
     * Joins the artists with a comma and a space: ["A", "B"] gives "A, B".
     */
    val artistNames: String
        get() = artists.joinToString(", ")

    /** The link whose quality has the highest number ("320kbps" over "96kbps"); null when there is none. */
    val bestDownloadUrl: String?
        get() = downloadLinks.maxByOrNull { link -> link.quality.filter { it.isDigit() }.toIntOrNull() ?: 0 }?.url
}
