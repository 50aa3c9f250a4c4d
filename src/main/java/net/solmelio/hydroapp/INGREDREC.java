/*
 * Holds one ingredient row as plain mutable fields and moves it between three forms: a database
 * cursor row read by column position, a ContentValues map for writing, and a Parcel for passing
 * between Android components. The cursor constructor, ingredientrecput and the Parcel pair each
 * fix their own field order, so adding or reordering a field means updating all of them together.
 */
package net.solmelio.hydroapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class INGREDREC implements Parcelable {
    private long _id;
    private  String name;
    private  String blabla;
    private  String website;
    private  String foto;
    private  byte units;
    private  byte contunits;
    private  byte showinpage;

    /**
     * Starts a new record with _id 0, empty strings, units and contunits at -1 and showinpage at
     * 1.
     */
    public INGREDREC()
    {
        this.set_id(0);
        this.setName("");
        this.setBlabla("");
        this.setWebsite("");
        this.setFoto("");
        this.setUnits((byte) -1);
        this.setContunits((byte) -1);
        this.setShowinpage((byte) 1);
    }

    /**
     * Copies field by field; the String fields share references with the source, which is harmless
     * to share because Java strings are immutable. Passing null throws NullPointerException.
     */
    public INGREDREC(INGREDREC ingredient)
    {
        this._id = ingredient._id ;
        this.name = ingredient.name ;
        this.blabla = ingredient.blabla  ;
        this.website = ingredient.website ;
        this.foto  = ingredient.foto  ;
        this.units = ingredient.units;
        this.contunits = ingredient.contunits  ;
        this.showinpage = ingredient.showinpage;
    }


    /**
     * Reads columns 0 to 7 by position, so the query must select _id, name, blabla, website, foto,
     * units, contunits and showinpage in exactly that order.
     */
    public INGREDREC(Cursor cursor) {
        this._id = cursor.getLong(0);
        this.name = cursor.getString(1);
        this.blabla = cursor.getString(2);
        this.website = cursor.getString(3);
        this.foto = cursor.getString(4);
        // The short is narrowed to byte, keeping only the low 8 bits: a stored 200 becomes -56.
        // The next two columns are narrowed the same way.
        this.units = (byte) cursor.getShort(5);
        this.contunits = (byte) cursor.getShort(6);
        this.showinpage = (byte) cursor.getShort(7);
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBlabla(String blabla) {
        this.blabla = blabla;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public void setUnits(byte units) {
        this.units = units;
    }

    public void setContunits(byte contunits) {
        this.contunits = contunits;
    }

    public void setShowinpage(byte showinpage) {
        this.showinpage = showinpage;
    }

    public long get_id() {
        return this._id;
    }

    public String getName() {
        return  this.name;
    }

    public String getBlabla() {
        return this.blabla;
    }

    public String getWebsite() {
        return this.website;
    }

    public String getFoto() {
        return this.foto;
    }

    public byte getUnits() {
        return this.units;
    }

    public byte getContunits() {
        return this.contunits;
    }

    public byte getShowinpage() {
        return this.showinpage;
    }

    /**
     * Puts the seven data columns; _id is not included, so any row key has to be given to the
     * database call separately.
     */
    public ContentValues ingredientrecput() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("blabla", blabla);
        initialValues.put("website", website);
        initialValues.put("foto", foto);
        initialValues.put("units", units);
        initialValues.put("contunits", contunits);
        initialValues.put("showinpage", showinpage);
        return initialValues;
    }

    // -------------------------------------------------------------------
    //   These methods are to allow the use by an intent
    // -------------------------------------------------------------------* /

    public INGREDREC(Parcel in) {
        // Reads in the same order writeToParcel writes: a long, four strings, then three bytes. A
        // Parcel carries no field names, so any mismatch shifts every later field.
        _id = in.readLong();
        name = in.readString();
        blabla = in.readString();
        website = in.readString();
        foto = in.readString();
        units = in.readByte();
        contunits = in.readByte();
        showinpage = in.readByte();
    }


    /**
     * Used by the framework to rebuild records from a Parcel and to allocate arrays of them.
     */
    public static final Creator<INGREDREC> CREATOR = new Creator<INGREDREC>() {
        @Override
        public INGREDREC createFromParcel(Parcel in) {
            return new INGREDREC(in);
        }

        @Override
        public INGREDREC[] newArray(int size) {
            return new INGREDREC[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(name);
        dest.writeString(blabla);
        dest.writeString(website);
        dest.writeString(foto);
        dest.writeByte(units);
        dest.writeByte(contunits);
        dest.writeByte(showinpage);
    }
}
