/*
 * Keeps a sorted copy of map cluster items and shows each one as a row in a RecyclerView. setData
 * replaces the whole list and redraws it. Rows are built from a layout found by name, and each
 * bound row gets the current click listener.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.dto.google.PunchMarkerItem
import com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet.listitem.BottomSheetListItemViewHolder
import com.pelviza.dimensions.enterprise.mapping.utils.getLayoutId

internal class BottomSheetListAdapter : RecyclerView.Adapter<BottomSheetListItemViewHolder>() {

    private var isTimeCard = false
    private var bottomSheetClickListener: OnBottomSheetItemClickedListener? = null
    private val data: MutableList<ClusterItem> = mutableListOf()

    companion object {
        private const val VIEW_HOLDER_LAYOUT = "punchmap_bottom_sheet_item_view_holder"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomSheetListItemViewHolder =
        BottomSheetListItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                parent.context.getLayoutId(
                    VIEW_HOLDER_LAYOUT
                ), parent, false
            )
        )

    override fun onBindViewHolder(holder: BottomSheetListItemViewHolder, position: Int) {
        val clusterItem = data[position]
        // Each holder gets the listener held at bind time, which is null until
        // setBottomSheetClickListener runs; rows bound earlier keep the value they were given.
        holder.setData(clusterItem, bottomSheetClickListener)
    }

    override fun getItemCount(): Int = data.size

    fun setData(newData: List<ClusterItem>, timeCard: Boolean) {
        isTimeCard = timeCard
        data.clear()
        // Punch items sort by their timestamp turned into text and other items by title, so both
        // kinds share one text ordering.
        data.addAll(newData.sortedBy {
            when(it) {
                is PunchMarkerItem -> it.dateTimeMs.toString()
                else -> it.title
            }
        })
        // The whole list is redrawn, since any entry may have changed.
        notifyDataSetChanged()
    }

    fun setBottomSheetClickListener(listener: OnBottomSheetItemClickedListener) {
        this.bottomSheetClickListener = listener
    }
}
