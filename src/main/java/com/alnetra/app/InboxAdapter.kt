/*
 * Backs a RecyclerView of message rows built from InboxItem objects. submit replaces the whole
 * list and rebinds every row, while removeAt drops one row with a removal notification. Each bind
 * derives the sender name and avatar letter and reads the read state from Prefs. It plays an
 * entrance animation only the first time an id is bound, and seenIds tracks this across submits.
 * Row taps go to the onClick callback given at construction.
 */
package com.alnetra.app

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class InboxAdapter(private val onClick: (InboxItem) -> Unit) :
    RecyclerView.Adapter<InboxAdapter.VH>() {

    private val items = mutableListOf<InboxItem>()
    // Ids this adapter has already rendered at least once. New ids
    // get a one-shot entrance animation; ids seen before stay still
    // on the next refresh.
    private val seenIds = mutableSetOf<String>()

    fun submit(list: List<InboxItem>, markAllSeen: Boolean = false) {
        items.clear(); items.addAll(list)
        // markAllSeen marks every submitted id as seen so none of these rows animate.
        if (markAllSeen) seenIds.addAll(list.map { it.id })
        notifyDataSetChanged()
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
     */
    fun itemAt(position: Int): InboxItem? = items.getOrNull(position)

    /**
     * An out-of-range position is ignored, so a stale index leaves the list unchanged.
     */
    fun removeAt(position: Int) {
        if (position in items.indices) { items.removeAt(position); notifyItemRemoved(position) }
    }

    fun isEmpty() = items.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Example: "Ann Lee" <addr> becomes Ann Lee; a bare <addr> gives an empty name, so the
        // whole from string is used; an empty from falls back to ?.
        val name = item.from.substringBefore("<").trim().trim('"').ifEmpty { item.from }.ifEmpty { "?" }
        // The avatar is the name's first character uppercased, for example A for Ann Lee.
        holder.avatar.text = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        holder.from.text = name
        holder.subject.text = item.subject.ifEmpty { "(no subject)" }
        holder.date.text = DateFmt.pretty(item.date)
        holder.clip.visibility = if (item.hasAttachments) View.VISIBLE else View.GONE

        val ctx = holder.itemView.context
        // Read state is looked up on each bind, so a change shows only after the row is rebound.
        val isRead = Prefs.isRead(ctx, item.id)
        holder.unreadDot.visibility = if (isRead) View.GONE else View.VISIBLE
        holder.from.setTypeface(null, if (isRead) Typeface.NORMAL else Typeface.BOLD)
        holder.from.alpha = if (isRead) 0.72f else 1f
        holder.subject.alpha = if (isRead) 0.72f else 1f
        holder.itemView.setOnClickListener { onClick(item) }

        // Entrance fade + 8dp slide-up for ids not rendered before.
        holder.itemView.animate().cancel()
        // seenIds.add returns true only on the first bind of an id, and rows with an empty id
        // never animate.
        if (item.id.isNotEmpty() && seenIds.add(item.id)) {
            val v = holder.itemView
            val dy = 8f * v.resources.displayMetrics.density
            v.alpha = 0f; v.translationY = dy
            v.animate().alpha(1f).translationY(0f)
                .setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
        } else {
            // Resets the values a recycled view may keep from a cancelled animation.
            holder.itemView.alpha = 1f; holder.itemView.translationY = 0f
        }
    }

    /**
     * Looks up the child views once per inflated row so that every bind reuses them.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.tvAvatar)
        val from: TextView = v.findViewById(R.id.tvFrom)
        val subject: TextView = v.findViewById(R.id.tvSubject)
        val date: TextView = v.findViewById(R.id.tvDate)
        val clip: ImageView = v.findViewById(R.id.ivAttachment)
        val unreadDot: View = v.findViewById(R.id.unreadDot)
    }
}
