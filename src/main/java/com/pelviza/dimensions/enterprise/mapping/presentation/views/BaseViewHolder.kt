/*
 * Open RecyclerView view holder base, adding no behaviour of its own.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
