/*
 * Lets a caller request that dragging start for a specific view holder.
 */
package net.solmelio.hydroapp.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
