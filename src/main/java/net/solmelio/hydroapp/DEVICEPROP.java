package net.solmelio.hydroapp;

/**
 * The part of a device that the reorder screen changes: its place and whether it is shown.
 */
public class DEVICEPROP {
    private String clientid;
    private String iot_name;
    private int showinpage;  //1 shown, 0 hidden

    public DEVICEPROP(String clientid, String iot_name, int sortnum, int showinpage) {
        this.clientid = clientid;
        this.iot_name = iot_name;
        this.showinpage = showinpage;
    }

    public void setShowinpage(int showinpage) {
        this.showinpage = showinpage;
    }

    public String getClientid() {
        return this.clientid;
    }

    public String getIot_name() {
        return this.iot_name;
    }

    public int getShowinpage() {
        return this.showinpage;
    }
}
