/*
 * Holds a season's id, start and end values and name, which are a subset of the seasons row. It
 * moves them between a database Cursor, ContentValues for writing, and an Android Parcel for
 * passing between components. Start and end default to the value library.datetolong gives for the
 * current moment, so a new season starts and ends on the same value.
 */
package net.solmelio.hydroapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class SEASPROPS implements Parcelable {

    private long _id;  //id in DB
    private long startdate;   //start date current season
    private long enddate;  //end date current season
    private String name;

    /**
     * Sets id 0 and an empty name, and takes a single Calendar reading for both dates so the two
     * come out equal.
     */
    public SEASPROPS(Context c) {
        set_id(0);
        Calendar currentdate = Calendar.getInstance();
        library lb = new library(c);
        setStartdate(lb.datetolong(currentdate));
        setEnddate(lb.datetolong(currentdate));
        setName("");
    }  //Constructor
    public SEASPROPS(SEASPROPS cp) {
        _id = cp._id;
        startdate = cp.startdate;
        enddate = cp.enddate;
        name = cp.name;
    }  //Copy Constructor
    /**
     * Reads columns by position, so the query must select _id, startdate, enddate and name in
     * exactly that order; any other order silently puts values in the wrong fields.
     */
    public SEASPROPS(Cursor cursor) {
        _id = cursor.getLong(0);
        startdate = cursor.getLong(1);
        enddate = cursor.getLong(2);
        name = cursor.getString(3);
    } //Constructor from cursor

    public void set_id(long id) {
        this._id = id;
    }

    public void setStartdate(long startdate) {
        this.startdate = startdate;
    }

    public void setEnddate(long enddate) {
        this.enddate = enddate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long get_id() {
        return _id;
    }

    public long getStartdate() {
        return startdate;
    }

    public long getEnddate() {
        return enddate;
    }

    public String getName() {
        return name;
    }

    /**
     * Leaves out _id, so an insert lets SQLite choose the key and an update never rewrites it.
     */
    public ContentValues seasonrecput() {
        ContentValues seasonrecValues;
        seasonrecValues = new ContentValues();
        seasonrecValues.put("startdate", startdate);
        seasonrecValues.put("enddate", enddate);
        seasonrecValues.put("name", name);
        return seasonrecValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(startdate);
        dest.writeLong(enddate);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<SEASPROPS> CREATOR
            = new Parcelable.Creator<SEASPROPS>() {
        public SEASPROPS createFromParcel(Parcel in) {
            return new SEASPROPS(in);
        }

        public SEASPROPS[] newArray(int size) {
            return new SEASPROPS[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes (long, long, long, string); a change to one must be
     * made to the other.
     */
    public SEASPROPS(Parcel in) {
        _id = in.readLong();
        startdate = in.readLong();
        enddate = in.readLong();
        name = in.readString();
    } //Constructor from parcel
}
