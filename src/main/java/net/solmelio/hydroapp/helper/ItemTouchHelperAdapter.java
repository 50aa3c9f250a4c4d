/*
 * Callbacks used to reorder or remove list items by adapter position.
 */
package net.solmelio.hydroapp.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
