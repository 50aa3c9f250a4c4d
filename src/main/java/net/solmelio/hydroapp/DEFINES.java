package net.solmelio.hydroapp;

/**
 * Message types of the Bluetooth protocol with the device. A type is the first tab-separated
 * field of a message, so none may hold a tab or byte 6 (the message delimiter).
 */
public class DEFINES {
    public static final String BLUETOOTH_MSG1 = "hello";   //handshake, the device answers when it is ready
    public static final String BLUETOOTH_MSG2 = "wifi";    //the Wi-Fi credentials follow
    public static final String BLUETOOTH_MSG3 = "config";  //apply them and report the device's data
    public static final String BLUETOOTH_MSG4 = "getip";   //ask the device's address
    public static final String BLUETOOTH_MSG5 = "gps";     //latitude and longitude follow
}
