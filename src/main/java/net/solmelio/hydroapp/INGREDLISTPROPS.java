package net.solmelio.hydroapp;

import android.database.Cursor;

/**
 * A row of the nutrient list. units and contunits index the units and contunits string arrays.
 */
public class INGREDLISTPROPS {
    private long _id;
    private String name;
    private byte units;
    private byte contunits;

    /**
     * Columns are read by position: _id, name, blabla (not kept), units, contunits.
     */
    public INGREDLISTPROPS(Cursor cursor) {
        this._id = cursor.getLong(0);
        this.name = cursor.getString(1);
        this.units = (byte) cursor.getShort(3);
        this.contunits = (byte) cursor.getShort(4);
    }

    public long get_id() {
        return this._id;
    }

    public String getName() {
        return this.name;
    }

    public byte getUnits() {
        return this.units;
    }

    public byte getContunits() {
        return this.contunits;
    }
}
