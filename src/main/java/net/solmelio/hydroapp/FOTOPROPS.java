/*
 * Carries one picture's file name and caption, either filled from a two-column cursor row or
 * started empty and filled through the setters.
 */
package net.solmelio.hydroapp;

import android.database.Cursor;

/**
 * A picture file name with its caption.
 */
public class FOTOPROPS {
    private String foto;
    private String fototext;

    /**
     * A new object holds empty strings, not null, until a setter changes them.
     */
    public FOTOPROPS() {
        this.setFoto("");
        this.setFototext("");
    }

    /**
     * Columns are read by position: mediafile, fototext.
     */
    public FOTOPROPS(Cursor cursor) {
        this.foto = cursor.getString(0);
        this.fototext = cursor.getString(1);
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public void setFototext(String fototext) {
        this.fototext = fototext;
    }

    public String getFoto() {
        return this.foto;
    }

    public String getFototext() {
        return this.fototext;
    }
}
