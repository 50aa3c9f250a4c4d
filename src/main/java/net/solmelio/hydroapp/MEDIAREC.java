/*
 * Holds one media row tied to a protses_id and converts it between a cursor row, a ContentValues
 * map and a Parcel. The cursor constructor reads columns 0 to 4, the Parcel pair writes and reads
 * five values in one fixed order, and mediarecput puts the four data columns, so a field change
 * has to be carried through all three.
 */
package net.solmelio.hydroapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MEDIAREC implements Parcelable {
	private long _id;
	private long protses_id ;
	private String mediafile;
	private String mediatype;
	private String fototext;
	
	/**
	 * New record with both ids at 0 and all three strings empty.
	 */
	public MEDIAREC()
	{
		this.set_id(0);
		this.setProtses_id(0);
		this.setMediafile("");
		this.setMediatype("");
		this.setFototext("");
	}

	/**
	 * Field-by-field copy; the String fields share references with the source.
	 */
	public MEDIAREC(MEDIAREC mediarec)
	{
		this._id = mediarec._id ;
		this.protses_id = mediarec.protses_id ;
		this.mediafile = mediarec.mediafile  ;
		this.mediatype = mediarec.mediatype ;
		this.fototext  = mediarec.fototext  ;
	}

	/**
	 * Column order must be _id, protses_id, mediafile, mediatype, fototext, matching positions 0
	 * to 4.
	 */
	public MEDIAREC(Cursor cursor)
	{
		this._id = cursor.getLong(0);
		this.protses_id = cursor.getLong(1);
		this.mediafile = cursor.getString(2);
		this.mediatype = cursor.getString(3);
		this.fototext = cursor.getString(4);
	}
	
	public void set_id(long _id)
	{
		this._id = _id;
	}
	
	public void setProtses_id( long Protses_id )
	{
		this.protses_id = Protses_id;
	}
	
	public void setMediafile(String mediafile)
	{
		this.mediafile = mediafile;
	}
	
	public void setMediatype(String mediatype)
	{
		this.mediatype = mediatype;
	}
	
	public void setFototext(String fototext)
	{
		this.fototext = fototext;
	}
	
	public long get_id()
	{
		return this._id;
	}
	
	public long getProtses_id()
	{
		return this.protses_id;
	}
	
	public String getMediafile()
	{
		return this.mediafile;
	}
	
	public String getMediatype()
	{
		return this.mediatype;
	}
	
	public String getFototext()
	{
		return this.fototext;
	}
	
	/**
	 * Contains protses_id and the three strings; _id is not included.
	 */
	public ContentValues mediarecput()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("protses_id", protses_id);
		initialValues.put("mediafile", mediafile);
		initialValues.put("mediatype", mediatype);
		initialValues.put("fototext", fototext);
		return initialValues;
	}

    // -------------------------------------------------------------------
//   These methods are to allow the use by an intent
// -------------------------------------------------------------------* /

    public MEDIAREC(Parcel in) {
        // Must mirror writeToParcel exactly: two longs, then three strings, in this order.
        _id = in.readLong();
        protses_id = in.readLong();
        mediafile = in.readString();
        mediatype = in.readString();
        fototext = in.readString();
    }


    /**
     * Framework entry point for rebuilding MEDIAREC objects from a Parcel and allocating arrays of
     * them.
     */
    public static final Creator<MEDIAREC> CREATOR = new Creator<MEDIAREC>() {
        @Override
        public MEDIAREC createFromParcel(Parcel in) {
            return new MEDIAREC(in);
        }

        @Override
        public MEDIAREC[] newArray(int size) {
            return new MEDIAREC[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(protses_id);
        dest.writeString(mediafile);
        dest.writeString(mediatype);
        dest.writeString(fototext);
    }
}
