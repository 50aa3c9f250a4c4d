/*
 * Holds one protses row of a season: two week counts, lamponminutes, eight numbered ingredient id
 * and dosi slots, text and photo strings, alarm, repeat, ph, ec and fototext. Like the other
 * record classes, it converts between a cursor row read by column position, a ContentValues map
 * and a Parcel, and each of these fixes its own field order. The numbered slots are separate
 * fields rather than arrays, so every constructor, the map builder and both Parcel methods list
 * all eight of each kind. A change to one slot must be repeated in all of them.
 */
package net.solmelio.hydroapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class PROTSREC implements Parcelable {
    /**
     * Row key; it is read from the cursor and the Parcel but not put into the ContentValues map.
     */
    private long _id;
    /**
     * Set from the constructor argument; the no-argument constructor uses 1.
     */
    private long seasons_id;
    /**
     * weeksfromstart and weeks default to 0 and sit in columns 2 and 3.
     */
    private int weeksfromstart;
    private int weeks;
    /**
     * Defaults to 720 and is column 4.
     */
    private int lamponminutes;
    /**
     * ingredient1_id to ingredient8_id start at 1 in a new record, and each method handles them in
     * slot order 1 to 8, in columns 5 to 12.
     */
    private long ingredient1_id;
    private long ingredient2_id;
    private long ingredient3_id;
    private long ingredient4_id;
    private long ingredient5_id;
    private long ingredient6_id;
    private long ingredient7_id;
    private long ingredient8_id;
    /**
     * dosi1 to dosi8 start at 0 and are read from columns 13 to 20.
     */
    private float dosi1;
    private float dosi2;
    private float dosi3;
    private float dosi4;
    private float dosi5;
    private float dosi6;
    private float dosi7;
    private float dosi8;
    /**
     * blabla and foto default to empty strings; a null in either travels through the Parcel as
     * null.
     */
    private String blabla;
    private String foto;
    /**
     * Kept as a byte but returned as a short by getAlarm; the widening keeps the value, so -1
     * stays -1.
     */
    private byte alarm;
    private int repeat;
    /**
     * ph and ec are floats that default to 0 and are read from columns 25 and 26.
     */
    private float ph;
    private float ec;
    private String fototext;

    /**
     * An empty week of the given season.
     */
    public PROTSREC(long seasons_id) {
        // Starts with _id 0, both week counts 0, lamponminutes 720, every ingredient slot 1, every
        // dosi 0, alarm, repeat, ph and ec 0, and empty strings.
        this.set_id(0);
        this.setSeasons_id(seasons_id);
        this.setWeeksfromstart(0);
        this.setWeeks(0);
        this.setLamponminutes(720);
        this.setIngredient1_id(1);
        this.setIngredient2_id(1);
        this.setIngredient3_id(1);
        this.setIngredient4_id(1);
        this.setIngredient5_id(1);
        this.setIngredient6_id(1);
        this.setIngredient7_id(1);
        this.setIngredient8_id(1);
        this.setDosi1(0);
        this.setDosi2(0);
        this.setDosi3(0);
        this.setDosi4(0);
        this.setDosi5(0);
        this.setDosi6(0);
        this.setDosi7(0);
        this.setDosi8(0);
        this.setBlabla("");
        this.setFoto("");
        this.setAlarm((byte) 0);
        this.setRepeat(0);
        this.setPh(0);
        this.setEc(0);
        this.setFototext("");
    }

    /**
     * Delegates with seasons_id 1, so a record built this way carries season 1 until setSeasons_id
     * is called.
     */
    public PROTSREC() {
        this(1);
    }

    /**
     * Copies all 28 fields one by one; the strings share references with the source. Passing null
     * throws NullPointerException.
     */
    public PROTSREC(PROTSREC protses) {
        this._id = protses._id;
        this.seasons_id = protses.seasons_id;
        this.weeksfromstart = protses.weeksfromstart;
        this.weeks = protses.weeks;
        this.lamponminutes = protses.lamponminutes;
        this.ingredient1_id = protses.ingredient1_id;
        this.ingredient2_id = protses.ingredient2_id;
        this.ingredient3_id = protses.ingredient3_id;
        this.ingredient4_id = protses.ingredient4_id;
        this.ingredient5_id = protses.ingredient5_id;
        this.ingredient6_id = protses.ingredient6_id;
        this.ingredient7_id = protses.ingredient7_id;
        this.ingredient8_id = protses.ingredient8_id;
        this.dosi1 = protses.dosi1;
        this.dosi2 = protses.dosi2;
        this.dosi3 = protses.dosi3;
        this.dosi4 = protses.dosi4;
        this.dosi5 = protses.dosi5;
        this.dosi6 = protses.dosi6;
        this.dosi7 = protses.dosi7;
        this.dosi8 = protses.dosi8;
        this.blabla = protses.blabla;
        this.foto = protses.foto;
        this.alarm = protses.alarm;
        this.repeat = protses.repeat;
        this.ph = protses.ph;
        this.ec = protses.ec;
        this.fototext = protses.fototext;
    }

    /**
     * Reads columns 0 to 26 by position: _id, seasons_id, weeksfromstart, weeks and lamponminutes
     * in 0 to 4, then the ingredient ids in 5 to 12, the dosi values in 13 to 20, then blabla,
     * foto, alarm, repeat, ph and ec in 21 to 26. The query must select them in this order.
     */
    public PROTSREC(Cursor cursor) {
        this._id = cursor.getLong(0);
        this.seasons_id = cursor.getLong(1);
        this.weeksfromstart = cursor.getInt(2);
        this.weeks = cursor.getInt(3);
        this.lamponminutes = cursor.getInt(4);
        this.ingredient1_id = cursor.getLong(5);
        this.ingredient2_id = cursor.getLong(6);
        this.ingredient3_id = cursor.getLong(7);
        this.ingredient4_id = cursor.getLong(8);
        this.ingredient5_id = cursor.getLong(9);
        this.ingredient6_id = cursor.getLong(10);
        this.ingredient7_id = cursor.getLong(11);
        this.ingredient8_id = cursor.getLong(12);
        this.dosi1 = cursor.getFloat(13);
        this.dosi2 = cursor.getFloat(14);
        this.dosi3 = cursor.getFloat(15);
        this.dosi4 = cursor.getFloat(16);
        this.dosi5 = cursor.getFloat(17);
        this.dosi6 = cursor.getFloat(18);
        this.dosi7 = cursor.getFloat(19);
        this.dosi8 = cursor.getFloat(20);
        this.blabla = cursor.getString(21);
        this.foto = cursor.getString(22);
        // Narrowed from short to byte, keeping the low 8 bits: a stored 300 becomes 44.
        this.alarm = (byte) cursor.getShort(23);
        this.repeat = cursor.getInt(24);
        this.ph = cursor.getFloat(25);
        this.ec = cursor.getFloat(26);
    }

    /**
     * Setters and getters here are plain field access with no checks, so any value, including a
     * negative or NaN float, is kept and round-trips through the Parcel unchanged.
     */
    public void set_id(long _id) {
        this._id = _id;
    }

    public void setSeasons_id(long seasons_id) {
        this.seasons_id = seasons_id;
    }

    public void setWeeksfromstart(int weeksfromstart) {
        this.weeksfromstart = weeksfromstart;
    }

    public void setWeeks(int weeks) {
        this.weeks = weeks;
    }

    public void setLamponminutes(int lamponminutes) {
        this.lamponminutes = lamponminutes;
    }

    public void setIngredient1_id(long ingredient1_id) {
        this.ingredient1_id = ingredient1_id;
    }

    public void setIngredient2_id(long ingredient2_id) {
        this.ingredient2_id = ingredient2_id;
    }

    public void setIngredient3_id(long ingredient3_id) {
        this.ingredient3_id = ingredient3_id;
    }

    public void setIngredient4_id(long ingredient4_id) {
        this.ingredient4_id = ingredient4_id;
    }

    public void setIngredient5_id(long ingredient5_id) {
        this.ingredient5_id = ingredient5_id;
    }

    public void setIngredient6_id(long ingredient6_id) {
        this.ingredient6_id = ingredient6_id;
    }

    public void setIngredient7_id(long ingredient7_id) {
        this.ingredient7_id = ingredient7_id;
    }

    public void setIngredient8_id(long ingredient8_id) {
        this.ingredient8_id = ingredient8_id;
    }

    public void setDosi1(float dosi1) {
        this.dosi1 = dosi1;
    }

    public void setDosi2(float dosi2) {
        this.dosi2 = dosi2;
    }

    public void setDosi3(float dosi3) {
        this.dosi3 = dosi3;
    }

    public void setDosi4(float dosi4) {
        this.dosi4 = dosi4;
    }

    public void setDosi5(float dosi5) {
        this.dosi5 = dosi5;
    }

    public void setDosi6(float dosi6) {
        this.dosi6 = dosi6;
    }

    public void setDosi7(float dosi7) {
        this.dosi7 = dosi7;
    }

    public void setDosi8(float dosi8) {
        this.dosi8 = dosi8;
    }

    public void setBlabla(String blabla) {
        this.blabla = blabla;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public void setAlarm(byte alarm) {
        this.alarm = alarm;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setPh(float ph) {
        this.ph = ph;
    }

    public void setEc(float ec) {
        this.ec = ec;
    }

    public void setFototext(String fototext) {
        this.fototext = fototext;
    }

    public long get_id() {
        return this._id;
    }

    public long getSeasons_id() {
        return this.seasons_id;
    }

    public int getWeeksfromstart() {
        return this.weeksfromstart;
    }

    public int getWeeks() {
        return this.weeks;
    }

    public int getLamponminutes() {
        return this.lamponminutes;
    }

    /**
     * The numbered getters return each slot on its own; a caller that needs all eight must call
     * each one.
     */
    public long getIngredient1_id() {
        return this.ingredient1_id;
    }

    public long getIngredient2_id() {
        return this.ingredient2_id;
    }

    public long getIngredient3_id() {
        return this.ingredient3_id;
    }

    public long getIngredient4_id() {
        return this.ingredient4_id;
    }

    public long getIngredient5_id() {
        return this.ingredient5_id;
    }

    public long getIngredient6_id() {
        return this.ingredient6_id;
    }

    public long getIngredient7_id() {
        return this.ingredient7_id;
    }

    public long getIngredient8_id() {
        return this.ingredient8_id;
    }

    public float getDosi1() {
        return this.dosi1;
    }

    public float getDosi2() {
        return this.dosi2;
    }

    public float getDosi3() {
        return this.dosi3;
    }

    public float getDosi4() {
        return this.dosi4;
    }

    public float getDosi5() {
        return this.dosi5;
    }

    public float getDosi6() {
        return this.dosi6;
    }

    public float getDosi7() {
        return this.dosi7;
    }

    public float getDosi8() {
        return this.dosi8;
    }

    public String getBlabla() {
        return this.blabla;
    }

    public String getFoto() {
        return this.foto;
    }

    /**
     * Returns the byte field widened to short, so callers see the same value that setAlarm
     * received.
     */
    public short getAlarm() {
        return this.alarm;
    }

    public int getRepeat() {
        return this.repeat;
    }

    public float getPh() {
        return this.ph;
    }

    public float getEc() {
        return this.ec;
    }

    public String getFototext() {
        return this.fototext;
    }

    /**
     * Builds the column map with 26 entries, in the same order the cursor constructor reads from
     * position 1 onward; _id is not put.
     */
    public ContentValues protsesrecput() {
        ContentValues initialValues = new ContentValues();

        initialValues.put("seasons_id", seasons_id);
        initialValues.put("weeksfromstart", weeksfromstart);
        initialValues.put("weeks", weeks);
        initialValues.put("lamponminutes", lamponminutes);
        initialValues.put("ingredient1_id", ingredient1_id);
        initialValues.put("ingredient2_id", ingredient2_id);
        initialValues.put("ingredient3_id", ingredient3_id);
        initialValues.put("ingredient4_id", ingredient4_id);
        initialValues.put("ingredient5_id", ingredient5_id);
        initialValues.put("ingredient6_id", ingredient6_id);
        initialValues.put("ingredient7_id", ingredient7_id);
        initialValues.put("ingredient8_id", ingredient8_id);
        initialValues.put("dosi1", dosi1);
        initialValues.put("dosi2", dosi2);
        initialValues.put("dosi3", dosi3);
        initialValues.put("dosi4", dosi4);
        initialValues.put("dosi5", dosi5);
        initialValues.put("dosi6", dosi6);
        initialValues.put("dosi7", dosi7);
        initialValues.put("dosi8", dosi8);
        initialValues.put("blabla", blabla);
        initialValues.put("foto", foto);
        // ContentValues has a put overload for each boxed type, so alarm goes in as a Byte, repeat
        // as an Integer, and ph and ec as Float values.
        initialValues.put("alarm", alarm);
        initialValues.put("repeat", repeat);
        initialValues.put("ph", ph);
        initialValues.put("ec", ec);

        return initialValues;
    }

    // -------------------------------------------------------------------
    //   These methods are to allow the use by an intent
    // -------------------------------------------------------------------* /

    public PROTSREC(Parcel in) {
        // Reads the 28 values in exactly the order writeToParcel writes them: two longs, three
        // ints, eight longs, eight floats, two strings, a byte, an int, two floats and a string. A
        // Parcel has no field tags, so any mismatch shifts every later value.
        _id = in.readLong();
        seasons_id = in.readLong();
        weeksfromstart = in.readInt();
        weeks = in.readInt();
        lamponminutes = in.readInt();
        ingredient1_id = in.readLong();
        ingredient2_id = in.readLong();
        ingredient3_id = in.readLong();
        ingredient4_id = in.readLong();
        ingredient5_id = in.readLong();
        ingredient6_id = in.readLong();
        ingredient7_id = in.readLong();
        ingredient8_id = in.readLong();
        dosi1 = in.readFloat();
        dosi2 = in.readFloat();
        dosi3 = in.readFloat();
        dosi4 = in.readFloat();
        dosi5 = in.readFloat();
        dosi6 = in.readFloat();
        dosi7 = in.readFloat();
        dosi8 = in.readFloat();
        blabla = in.readString();
        foto = in.readString();
        alarm = in.readByte();
        repeat = in.readInt();
        ph = in.readFloat();
        ec = in.readFloat();
        fototext = in.readString();
    }

    /**
     * Framework hook that rebuilds PROTSREC objects from a Parcel and allocates arrays of them.
     */
    public static final Creator<PROTSREC> CREATOR = new Creator<PROTSREC>() {
        @Override
        public PROTSREC createFromParcel(Parcel in) {
            return new PROTSREC(in);
        }

        @Override
        public PROTSREC[] newArray(int size) {
            return new PROTSREC[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero signals that no file descriptors are in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads back; fototext is written last.
        dest.writeLong(_id);
        dest.writeLong(seasons_id);
        dest.writeInt(weeksfromstart);
        dest.writeInt(weeks);
        dest.writeInt(lamponminutes);
        dest.writeLong(ingredient1_id);
        dest.writeLong(ingredient2_id);
        dest.writeLong(ingredient3_id);
        dest.writeLong(ingredient4_id);
        dest.writeLong(ingredient5_id);
        dest.writeLong(ingredient6_id);
        dest.writeLong(ingredient7_id);
        dest.writeLong(ingredient8_id);
        dest.writeFloat(dosi1);
        dest.writeFloat(dosi2);
        dest.writeFloat(dosi3);
        dest.writeFloat(dosi4);
        dest.writeFloat(dosi5);
        dest.writeFloat(dosi6);
        dest.writeFloat(dosi7);
        dest.writeFloat(dosi8);
        dest.writeString(blabla);
        dest.writeString(foto);
        dest.writeByte(alarm);
        dest.writeInt(repeat);
        dest.writeFloat(ph);
        dest.writeFloat(ec);
        dest.writeString(fototext);
    }
}
