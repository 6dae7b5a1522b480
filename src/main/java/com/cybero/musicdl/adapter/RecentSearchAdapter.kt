/*
 * Lists past search queries as plain text rows and passes a tapped query to onClick.
 */
package com.cybero.musicdl.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cybero.musicdl.R

class RecentSearchAdapter(
    private val onClick: (String) -> Unit
) : ListAdapter<String, RecentSearchAdapter.ViewHolder>(ItemDiff { it }) {

    class ViewHolder(val txtQuery: TextView) : RecyclerView.ViewHolder(txtQuery)

    // The cast requires item_recent_search to have a TextView as its root view.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_recent_search, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val query = getItem(position)
        holder.txtQuery.text = query
        holder.txtQuery.setOnClickListener { onClick(query) }
    }
}
