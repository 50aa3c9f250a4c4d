/*
 * Backs a drag-to-reorder list of DEVICEPROP items, each with a name, a show-in-page checkbox and
 * a drag handle. Touching the handle asks the OnStartDragListener to start a drag. Moves and
 * dismissals arrive through the ItemTouchHelperAdapter methods, which reorder or remove entries in
 * the shared list and notify the RecyclerView. Checkbox taps flip an item's showinpage flag in
 * place, and getordereddevs returns the list in its current order with those changes.
 */
package net.solmelio.hydroapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.solmelio.hydroapp.helper.ItemTouchHelperAdapter;
import net.solmelio.hydroapp.helper.ItemTouchHelperViewHolder;
import net.solmelio.hydroapp.helper.OnStartDragListener;

public class Adapterreorderlist extends RecyclerView.Adapter<Adapterreorderlist.ItemViewHolder> implements ItemTouchHelperAdapter
{
	/**
	 * The caller's list, kept by reference, so moves, removals and flag changes made here are
	 * visible to the caller too.
	 */
	private ArrayList<DEVICEPROP> dataSet;
	private final OnStartDragListener mDragStartListener;

	public Adapterreorderlist(ArrayList<DEVICEPROP> dl, Context context, OnStartDragListener dragListener)
	{
		mDragStartListener = dragListener;
		dataSet = dl;
	}


	@Override
	public Adapterreorderlist.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.reorderlist_item, parent, false);
        return new ItemViewHolder(v);
	}

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position)
    {
        holder.textView.setText(dataSet.get(position).getIot_name());

        //whether to show the device in the main page or not
        holder.showinpageView.setChecked(dataSet.get(position).getShowinpage() == 1);

        // The checkbox shows as checked only when showinpage is 1.
        holder.showinpageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //the item may have been moved since it was bound
                int current = holder.getAdapterPosition();

                if (current == RecyclerView.NO_POSITION) return;

                // Flips the flag between 1 and 0; any value other than 1 becomes 1.
                dataSet.get(current).setShowinpage(dataSet.get(current).getShowinpage() == 1 ? 0 : 1);
            }
        });

        // Start a drag whenever the handle view is touched
        holder.handleView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the first touch of a gesture starts the drag; returning false leaves the
                // event to the view's other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }

                return false;
            }
        });
    }

    @Override
    public void onItemDismiss(int position)
    {
        dataSet.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // Removing and then inserting shifts the items in between: moving 0 to 2 in [A, B, C]
        // gives [B, C, A].
        dataSet.add(toPosition, dataSet.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
	public int getItemCount() {
		return dataSet.size();
	}

    //get the new arrangement of the devices
    public ArrayList<DEVICEPROP> getordereddevs()
    {
        // A new list holding the same DEVICEPROP objects, so later moves in the adapter leave it
        // unchanged, but edits to an item show through.
        ArrayList<DEVICEPROP> ordereddevs = new ArrayList<DEVICEPROP>();

        for (int i = 0; i < dataSet.size(); i++)
        {
            ordereddevs.add(dataSet.get(i));
        }

        return ordereddevs;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder
    {
		public final TextView textView;
        public final CheckBox showinpageView;
        public final ImageView handleView;

		public ItemViewHolder(View itemView)
		{
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.text);
            showinpageView = (CheckBox) itemView.findViewById(R.id.showinpage);
            handleView = (ImageView) itemView.findViewById(R.id.handle);
		}

		@Override public void onItemSelected() {
			// Highlights the row while it is picked up; onItemClear removes the highlight.
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		@Override public void onItemClear() {
			// Transparent clears the drag highlight.
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
