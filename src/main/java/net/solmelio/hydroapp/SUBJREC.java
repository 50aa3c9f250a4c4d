/*
 * Holds the account values as plain fields behind setters and getters, and lets a whole record
 * cross between screens as an Intent extra by flattening it into a Parcel and rebuilding it
 * through CREATOR. Field names matter to the JSON mapping, so renaming one changes which part of
 * the web service's reply fills it.
 */
package net.solmelio.hydroapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The subject (the user's account) of the remote edition, as the web service sends it. Gson fills
 * it by field name.
 */
public class SUBJREC implements Parcelable {
    private String nickname;
    private String emailaddress;
    private byte filo;        //gender, the spinner position; 0 is not chosen
    private int bdate;        //year of birth
    private String sintima;   //password
    private String avatar;

    /**
     * Defaults are empty strings, gender 0 (not chosen) and birth year 0, so a new record carries
     * no null strings until something sets one.
     */
    public SUBJREC() {
        this.setNickname("");
        this.setEmailaddress("");
        this.setFilo((byte) 0);
        this.setBdate(0);
        this.setSintima("");
        this.setAvatar("");
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setEmailaddress(String emailaddress) {
        this.emailaddress = emailaddress;
    }

    public void setFilo(byte filo) {
        this.filo = filo;
    }

    public void setBdate(int bdate) {
        this.bdate = bdate;
    }

    public void setSintima(String sintima) {
        this.sintima = sintima;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getEmailaddress() {
        return this.emailaddress;
    }

    public byte getFilo() {
        return this.filo;
    }

    public int getBdate() {
        return this.bdate;
    }

    public String getSintima() {
        return this.sintima;
    }

    public String getAvatar() {
        return this.avatar;
    }

    // -------------------------------------------------------------------
    //   These methods are to allow the use by an intent
    // -------------------------------------------------------------------* /

    public SUBJREC(Parcel in) {
        // Same types in the same order as writeToParcel.
        nickname = in.readString();
        emailaddress = in.readString();
        filo = in.readByte();
        bdate = in.readInt();
        sintima = in.readString();
        avatar = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a SUBJREC from a Parcel, as
     * getParcelableExtra does; without it unparcelling fails.
     */
    public static final Creator<SUBJREC> CREATOR = new Creator<SUBJREC>() {
        @Override
        public SUBJREC createFromParcel(Parcel in) {
            return new SUBJREC(in);
        }

        @Override
        public SUBJREC[] newArray(int size) {
            return new SUBJREC[size];
        }
    };

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives null back, so a field left null by the
        // JSON mapping makes the trip unchanged.
        dest.writeString(nickname);
        dest.writeString(emailaddress);
        dest.writeByte(filo);
        dest.writeInt(bdate);
        dest.writeString(sintima);
        dest.writeString(avatar);
    }
}
