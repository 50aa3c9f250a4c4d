package net.solmelio.hydroapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of iot_clientips, a device of the subject. Gson reads the web service's device list
 * into it by field name.
 */
public class DEVICEREC implements Parcelable {
    private String clientid;        //unique id of the device
    private String ipaddress;       //external address
    private String localipaddress;  //address in the local network
    private int port;
    private int iot_class;          //0 the "new device" row, 1 Raspberry Pi, 2 virtual device
    private String iot_name;
    private String foto;            //picture file name
    private int sortnum;            //place in the custom sort
    private int showinpage;         //1 shown in the device list, 0 hidden

    /**
     * Defaults: empty strings, port 0, class 0 (the "new device" row), sortnum 0, showinpage 1.
     */
    public DEVICEREC() {
        this.setClientid("");
        this.setIpaddress("");
        this.setLocalipaddress("");
        this.setPort(0);
        this.setIot_class(0);
        this.setIot_name("");
        this.setFoto("");
        this.setSortnum(0);
        this.setShowinpage(1);
    }

    /**
     * Columns are read by position, in the order the iot_clientips table declares them: clientid,
     * ipaddress, localipaddress, port, iot_class, iot_name, foto, sortnum, showinpage. SELECT *
     * matches.
     */
    public DEVICEREC(Cursor cursor) {
        this.clientid = cursor.getString(0);
        this.ipaddress = cursor.getString(1);
        this.localipaddress = cursor.getString(2);
        this.port = cursor.getInt(3);
        this.iot_class = cursor.getInt(4);
        this.iot_name = cursor.getString(5);
        // foto has no NOT NULL, so a null is read back as "".
        this.foto = cursor.isNull(6) ? "" : cursor.getString(6);
        this.sortnum = cursor.getInt(7);
        this.showinpage = cursor.getInt(8);
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public void setLocalipaddress(String localipaddress) {
        this.localipaddress = localipaddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIot_class(int iot_class) {
        this.iot_class = iot_class;
    }

    public void setIot_name(String iot_name) {
        this.iot_name = iot_name;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public void setSortnum(int sortnum) {
        this.sortnum = sortnum;
    }

    public void setShowinpage(int showinpage) {
        this.showinpage = showinpage;
    }

    public String getClientid() {
        return this.clientid;
    }

    public String getIpaddress() {
        return this.ipaddress;
    }

    public String getLocalipaddress() {
        return this.localipaddress;
    }

    public int getPort() {
        return this.port;
    }

    public int getIot_class() {
        return this.iot_class;
    }

    public String getIot_name() {
        return this.iot_name;
    }

    public String getFoto() {
        return this.foto;
    }

    public int getSortnum() {
        return this.sortnum;
    }

    public int getShowinpage() {
        return this.showinpage;
    }

    /**
     * All nine columns, clientid included, since it is the table's key and not generated.
     */
    public ContentValues devicerecput() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("clientid", clientid);
        initialValues.put("ipaddress", ipaddress);
        initialValues.put("localipaddress", localipaddress);
        initialValues.put("port", port);
        initialValues.put("iot_class", iot_class);
        initialValues.put("iot_name", iot_name);
        initialValues.put("foto", foto);
        initialValues.put("sortnum", sortnum);
        initialValues.put("showinpage", showinpage);
        return initialValues;
    }

    // -------------------------------------------------------------------
    //   These methods are to allow the use by an intent
    // -------------------------------------------------------------------* /

    public DEVICEREC(Parcel in) {
        // Same types in the same order as writeToParcel.
        clientid = in.readString();
        ipaddress = in.readString();
        localipaddress = in.readString();
        port = in.readInt();
        iot_class = in.readInt();
        iot_name = in.readString();
        foto = in.readString();
        sortnum = in.readInt();
        showinpage = in.readInt();
    }

    public static final Creator<DEVICEREC> CREATOR = new Creator<DEVICEREC>() {
        @Override
        public DEVICEREC createFromParcel(Parcel in) {
            return new DEVICEREC(in);
        }

        @Override
        public DEVICEREC[] newArray(int size) {
            return new DEVICEREC[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientid);
        dest.writeString(ipaddress);
        dest.writeString(localipaddress);
        dest.writeInt(port);
        dest.writeInt(iot_class);
        dest.writeString(iot_name);
        dest.writeString(foto);
        dest.writeInt(sortnum);
        dest.writeInt(showinpage);
    }
}
