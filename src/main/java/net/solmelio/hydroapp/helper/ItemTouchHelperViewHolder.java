/*
 * Hooks run when a drag or swipe on an item starts and ends.
 */
package net.solmelio.hydroapp.helper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();


    void onItemClear();
}
