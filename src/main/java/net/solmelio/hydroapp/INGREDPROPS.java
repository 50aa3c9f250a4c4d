package net.solmelio.hydroapp;

import android.content.Context;
import android.database.Cursor;

/**
 * A nutrient as a spinner item: the spinner shows toString(), the name, and the dose line shows
 * getUnits(), the units text.
 */
public class INGREDPROPS {
    private long _id;
    private String name;
    private String units;  //e.g. "ml/10 l"

    /**
     * Columns are read by position: _id, name, units, contunits. The two codes index the units and
     * contunits string arrays; code 0 (or the -1 of the seed row) means none. With units but no
     * contunits only the units are shown, e.g. "ml"; with both, "ml/10 l".
     */
    public INGREDPROPS(Context context, Cursor cursor) {
        this._id = cursor.getLong(0);
        this.name = cursor.getString(1);
        int iunits = cursor.getInt(2);
        int ifactor = cursor.getInt(3);
        String[] unitsarray = context.getResources().getStringArray(R.array.units);
        String[] factorarray = context.getResources().getStringArray(R.array.contunits);
        if (iunits <= 0)
            this.units = "";
        else if (ifactor <= 0)
            this.units = unitsarray[iunits];
        else
            this.units = unitsarray[iunits] + "/" + factorarray[ifactor];
    }

    public long get_id() {
        return this._id;
    }

    public String getUnits() {
        return this.units;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
