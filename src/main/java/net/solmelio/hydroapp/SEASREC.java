/*
 * Holds one full season row: local and server ids, the device client id, start and end values,
 * name, substrate type, container sizes and volume, pH and EC text, free text, a unit choice and
 * an expired flag. The same fields travel four ways: from a Cursor by column position, into
 * ContentValues for the seasons table, through a Parcel, and through Gson under the names in the
 * SerializedName annotations. _id, clientid and blabla carry no annotation, so Gson matches them
 * by their Java field names. Keeping all four paths in step is the main rule when a field is added
 * or reordered.
 */
package net.solmelio.hydroapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/*
SEASREC stores the record. This Record is that is saved in our local SQLite database. It is meant
to be living object.
*/

public class SEASREC implements Parcelable {

    private long _id;  //id in local dataBase
    @SerializedName("Seasons_id")
    private long serverseasons_id; //id in server dataBase
    private String clientid;  //ClientId current device
    @SerializedName("Startdate")
    private long startdate;   //start date current season
    @SerializedName("Enddate")
    private long enddate;  //end date current season
    @SerializedName("Name")
// season name
    private String name;  //name current season
    @SerializedName("Type")
// season type (susbstrate type)
    private byte type;   //type surtstrate current season
    @SerializedName("Width")
// container width
    private int width;  //width container current season
    @SerializedName("Length")
// container length
    private int length;   //length container current season
    @SerializedName("Diameter")
// container diameter
    private int diameter;  //diameter container current season
    @SerializedName("Volume")
// container volume
    private float volume;   //volume of container current season
    @SerializedName("Ph")
// the ph value for hydro systems
    private String ph;  //ph of current season
    @SerializedName("Ec")
// ec value for hydro systems
    private String ec;   //ec of current season
    private String blabla;  //bla bla about current season
    @SerializedName("Units")
// type of units for current season. 0=SI(C),1=US(F)
    private byte units;   //units for current season (degC(0),degF(1))
    @SerializedName("Expired")
// status of specific season Expired=1, Not expired=0
    private byte expired;  //Expired current season 1 goeso ver, 0 actief

    /**
     * Fills a blank, active season: ids 0, empty strings rather than null so the NOT NULL text
     * columns accept the row, width and length 400, diameter and volume 0, units 0 and expired 0.
     * Both dates come from one Calendar reading and so start out equal.
     */
    public SEASREC(Context c) {
        set_id(0);
        setServerseasons_id(0);
        setClientid("");
        Calendar currentdate = Calendar.getInstance();
        library lb = new library(c);
        setStartdate(lb.datetolong(currentdate));
        setEnddate(lb.datetolong(currentdate));
        setName("");
        setType((byte) 0);
        setWidth(400);
        setLength(400);
        setDiameter(0);
        setVolume((float) 0.0);
        setPh("");
        setEc("");
        setBlabla("");
        setUnits((byte) 0);
        setExpired((byte) 0);
    }  //Constructor
    /**
     * Copies field by field; Strings are immutable, so sharing them is enough and the copy can be
     * changed without touching cp.
     */
    public SEASREC(SEASREC cp) {
        _id = cp._id;
        serverseasons_id = cp.serverseasons_id;
        clientid = cp.clientid;
        startdate = cp.startdate;
        enddate = cp.enddate;
        name = cp.name;
        type = cp.type;
        width = cp.width;
        length = cp.length;
        diameter = cp.diameter;
        volume = cp.volume;
        ph = cp.ph;
        ec = cp.ec;
        blabla = cp.blabla;
        units = cp.units;
        expired = cp.expired;
    }  //Copy Constructor
    /**
     * Positions 0 to 15 follow the column order of the seasons CREATE statement (_id first,
     * expired last), so this suits SELECT * on seasons or a query listing columns in that same
     * order. The three byte fields are read as short and narrowed, so a stored value above 127
     * wraps; for example, 200 becomes -56.
     */
    public SEASREC(Cursor cursor) {
        _id = cursor.getLong(0);
        serverseasons_id = cursor.getLong(1);
        clientid = cursor.getString(2);
        startdate = cursor.getLong(3);
        enddate = cursor.getLong(4);
        name = cursor.getString(5);
        type = (byte) cursor.getShort(6);
        width = cursor.getInt(7);
        length = cursor.getInt(8);
        diameter = cursor.getInt(9);
        volume = cursor.getFloat(10);
        ph = cursor.getString(11);
        ec = cursor.getString(12);
        blabla = cursor.getString(13);
        units = (byte) cursor.getShort(14);
        expired = (byte) cursor.getShort(15);
    } //Constructor from cursor

    public void set_id(long id) {
        this._id = id;
    }

    public void setServerseasons_id(long id) {
        this.serverseasons_id = id;
    }

    public void setClientid(String id) {
        this.clientid = id;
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

    public void setType(byte type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setDiameter(int diameter) {
        this.diameter = diameter;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPh(String ph) {
        this.ph = ph;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    public void setBlabla(String blabla) {
        this.blabla = blabla;
    }

    public void setUnits(byte units) {
        this.units = units;
    }

    public void setExpired(byte expired) {
        this.expired = expired;
    }

    public long get_id() {
        return _id;
    }

    public long getServerseasons_id() {
        return serverseasons_id;
    }

    public String getClientid() {
        return clientid;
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
     * Widens the byte to short without changing its value; for example, 1 stays 1. getUnits and
     * getExpired do the same.
     */
    public short getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getLength() {
        return length;
    }

    public int getDiameter() {
        return diameter;
    }

    public float getVolume() {
        return volume;
    }

    public String getPh() {
        return ph;
    }

    public String getEc() {
        return ec;
    }

    public String getBlabla() {
        return blabla;
    }

    public short getUnits() {
        return units;
    }

    public short getExpired() {
        return expired;
    }

    /**
     * Omits _id, so an insert gets its key from SQLite; every column named here must exist in
     * seasons. Values are boxed by their Java type: type, units and expired go in as Byte and
     * volume as Float.
     */
    public ContentValues seasonrecput() {
        //Values for the local Db
        ContentValues seasonrecValues;

        seasonrecValues = new ContentValues();
        seasonrecValues.put("serverseasons_id", serverseasons_id);
        seasonrecValues.put("clientid", clientid);
        seasonrecValues.put("startdate", startdate);
        seasonrecValues.put("enddate", enddate);
        seasonrecValues.put("name", name);
        seasonrecValues.put("type", type);
        seasonrecValues.put("width", width);
        seasonrecValues.put("length", length);
        seasonrecValues.put("diameter", diameter);
        seasonrecValues.put("volume", volume);
        seasonrecValues.put("ph", ph);
        seasonrecValues.put("ec", ec);
        seasonrecValues.put("blabla", blabla);
        seasonrecValues.put("units", units);
        seasonrecValues.put("expired", expired);
        return seasonrecValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(serverseasons_id);
        dest.writeString(clientid);
        dest.writeLong(startdate);
        dest.writeLong(enddate);
        dest.writeString(name);
        dest.writeByte(type);
        dest.writeInt(width);
        dest.writeInt(length);
        dest.writeInt(diameter);
        dest.writeFloat(volume);
        dest.writeString(ph);
        dest.writeString(ec);
        dest.writeString(blabla);
        dest.writeByte(units);
        dest.writeByte(expired);
    }

    /**
     * Android uses CREATOR to rebuild SEASREC objects and arrays from a Parcel; single objects go
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<SEASREC> CREATOR
            = new Parcelable.Creator<SEASREC>() {
        public SEASREC createFromParcel(Parcel in) {
            return new SEASREC(in);
        }

        public SEASREC[] newArray(int size) {
            return new SEASREC[size];
        }
    };

    /**
     * Mirrors writeToParcel; a mismatch in order or type shifts every later field.
     */
    public SEASREC(Parcel in) {
        _id = in.readLong();
        serverseasons_id = in.readLong();
        clientid = in.readString();
        startdate = in.readLong();
        enddate = in.readLong();
        name = in.readString();
        type = in.readByte();
        width = in.readInt();
        length = in.readInt();
        diameter = in.readInt();
        volume = in.readFloat();
        ph = in.readString();
        ec = in.readString();
        blabla = in.readString();
        units = in.readByte();
        expired = in.readByte();
    } //Constructor from parcel
}
