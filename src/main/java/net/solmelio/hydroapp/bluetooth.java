package net.solmelio.hydroapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Talks to the paired device named DEVICENAME over RFCOMM. Each sendmessage starts a worker that
 * connects, writes one delimited message and waits for one delimited reply. The reply is then
 * handled by resolveresponse on the UI thread.
 */
public class bluetooth {
    /**
     * Byte 6 ends every message in both directions. sendmessage appends it, and workerThread
     * splits replies on it, so it must not appear inside a message.
     */
    final private byte DELIMITER=(byte) 6;
    private  BluetoothSocket mmSocket;

    /**
     * Service UUID the socket connects to; it has to match the service record advertised by the
     * remote side.
     */
    final private UUID uuid = UUID.fromString("d0bebba7-6b6c-4ee9-9d66-b920afb4c8de");
    final private String DEVICENAME="raspberrypi";
    private Thread messagethread;

    private Context mcontext;
    private Thread timerthread;
    private boolean updatedisplay;
    private ProgressBar pg;
    private final int TIMELIMIT=200;
    private final int FIRSTTIMEWAIT=20;
    private int seconds;
    private int timelimit; //how many seconds to poll server after this timeout, close thread and on return to activity show a message
    /**
     * Object-wide flag: it turns false when the first reply bytes arrive. After that, later
     * exchanges no longer give up after FIRSTTIMEWAIT seconds but after TIMELIMIT seconds.
     */
    private boolean firsttime;


    private String credentials;
    private String lastmessagetopi;

    private final BluetoothAdapter mBluetoothAdapter ;
    private boolean devicefound = false;
    private BluetoothDevice mmDevice = null;

    //construct BT and return to activity - next function to call is findpi(), and then sendmessage
    public bluetooth(Context context, ProgressBar pbar){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mcontext=context;
        timelimit=TIMELIMIT; //how many seconds to poll server after this timeout, close thread and on return to activity show a message
        firsttime=true;
        updatedisplay=false;
        pg=pbar;
        // When Bluetooth is off, enabling is requested with request code 122 and nothing else
        // happens. The activity must call findpi afterwards, or sendmessage does nothing because
        // devicefound stays false.
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mcontext).startActivityForResult(enableBtIntent, 122);
        }else{
            if(pg!=null) {
                pg.setVisibility(View.VISIBLE);
            }
        }
    }

    //for new devices the credentials are sent to the pi
    public bluetooth(Context context, String creds, ProgressBar pbar){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mcontext=context;
        credentials=creds;
        timelimit=TIMELIMIT; //how many seconds to poll server after this timeout, close thread and on return to activity show a message
        firsttime=true;
        updatedisplay=true;
        pg=pbar;
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mcontext).startActivityForResult(enableBtIntent, 122);
        }else {
            if(pg!=null) {
                pg.setVisibility(View.VISIBLE);
            }
            this.findpi(); //call immediately after creating object
        }
    }

    /**
     * Picks the first bonded device whose name equals DEVICENAME exactly and returns false when
     * there is none. Devices that are only discoverable, not paired, are never considered.
     */
    public boolean findpi(){
        devicefound=false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName().equals(DEVICENAME)) {
                    Log.e("turbogarden",device.getName());
                    mmDevice = device;
                    devicefound=true;
                    break;
                }
            }
        }
        return devicefound;

    }

    /**
     * Interrupting the previous worker keeps a single exchange listening at a time. Nothing is
     * sent while Bluetooth is off or no device was found.
     */
    public void sendmessage(String mess){
        if(messagethread!=null) {
            messagethread.interrupt();
        }

        if(devicefound && mBluetoothAdapter.isEnabled()) {
            // Fields are tab-separated and the first one is the message type, e.g. "X\tabc"
            // records "X". For an empty message fields[0] is "", so the whole message is kept.
            String[] fields=mess.split("\t");
            if(fields[0]!=null && !fields[0].isEmpty()) {
                lastmessagetopi = fields[0]; //keep the first token which is the message type
            }else{
                lastmessagetopi=mess;
            }
            // The delimiter is added only after the type has been recorded, so it never ends up in
            // lastmessagetopi.
            mess+=Character.toString((char) DELIMITER); //append delimiter

            messagethread = new Thread(new workerThread(mess));
            messagethread.start();
        }

    }

    //only resolve errors. establish/ maintain connectivity is UI's responsibility
    private void resolveresponse(String respmsg){
        // Posted by the worker when the message could not be sent or no byte arrived within
        // FIRSTTIMEWAIT seconds. Without display updates the caller is given "0" as the address.
        if(respmsg.equals("firsttimefailed")){
            closeonerror(mcontext.getResources().getString(R.string.IDS_DATACOMFAILED));
            if(!updatedisplay){
                try {
                    ((deviceActivity)mcontext).get_piip("0");
                }catch(Exception aux){

                }
            }
        }else {
            if (lastmessagetopi.equals(DEFINES.BLUETOOTH_MSG1)) {
                if (respmsg.equals("Eimairemalaka")) {
                    // credentials are set only by the second constructor.
                    sendmessage(DEFINES.BLUETOOTH_MSG2 + "\t"
                            + credentials);
                    ((newdeviceActivity)mcontext).setbtlabel(mcontext.getResources().getString(R.string.IDS_DEVFOUNDSENDDATA));
                } else {
                    closeonerror(mcontext.getResources().getString(R.string.IDS_CANNOTCONNECTRETRY));
                }
            } else if (lastmessagetopi.equals(DEFINES.BLUETOOTH_MSG2)) {
                if (respmsg.equals("tagrapsa")) {
                    sendmessage(DEFINES.BLUETOOTH_MSG3);
                    ((newdeviceActivity)mcontext).setbtlabel(mcontext.getResources().getString(R.string.IDS_DATASENTWAITFOCONF));
                    // The timer starts once MSG3 is sent and closes the session after timelimit
                    // seconds without a final reply.
                    createtimer(mcontext.getResources().getString(R.string.IDS_WAITFORDEVCONF));
                } else if (respmsg.equals("skata")) {
                    closeonerror(mcontext.getResources().getString(R.string.IDS_DATACOMFAILED));
                }
            } else if (lastmessagetopi.equals(DEFINES.BLUETOOTH_MSG3)) {
                // With timelimit at 0, a timer that is still running closes the session on its
                // next tick, because seconds is already at least 1.
                timelimit=0; //end bluetooth session
                if (respmsg.contains("pareportes")) {
                    try {
                        if (timerthread != null) {
                            timerthread.interrupt();
                            timerthread = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    //also send gps coords to the pi
                    Location location = getLastBestLocation();
                    // Skipped when there is no last GPS fix or the location permission is missing.
                    if (location != null) {
                        sendmessage(DEFINES.BLUETOOTH_MSG5 + "\t"
                                + String.valueOf(location.getLatitude()) + "\t" + String.valueOf(location.getLongitude()));
                    }
                    ((newdeviceActivity) mcontext).updateserver(respmsg);
                    ((newdeviceActivity)mcontext).setbtlabel(mcontext.getResources().getString(R.string.IDS_UPDSERVER));
                } else if (respmsg.equals("skata")) {
                    closeonerror(mcontext.getResources().getString(R.string.IDS_DEVCONFIGFAILEDRETRY));
                }
            }else if (lastmessagetopi.equals(DEFINES.BLUETOOTH_MSG4)) {
                if (respmsg.contains("pareip")) {
                    // The reply is expected as type, tab, address; fields[1] is the address.
                    String[] fields=respmsg.split("\t");
                    ((deviceActivity) mcontext).get_piip(fields[1]);

                } else if (respmsg.equals("skata")) {
                    ((deviceActivity)mcontext).get_piip("0");
                    closeonerror(mcontext.getResources().getString(R.string.IDS_DATACOMFAILED));
                }
            } else {
                // For any other type, display mode just shows the message type as the label.
                if (updatedisplay) {
                    ((newdeviceActivity)mcontext).setbtlabel(lastmessagetopi);
                }

            }
        }
    }

    /**
     * Can be called before any message was sent; messagethread is then null and the exception is
     * caught. The worker closes its own socket once it sees the interrupt.
     */
    public void closeonerror(String blabel){
        try {
            messagethread.interrupt();
        }catch(Exception aux){
            aux.printStackTrace();
        }

        if (timerthread != null) {
            timerthread.interrupt();
        }
        if (updatedisplay) {
            ((newdeviceActivity) mcontext).setbtlabel(blabel);
        }
        if(pg!=null) {
            pg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every message uses a fresh RFCOMM socket and closes the previous one first. It runs on the
     * worker thread because connect blocks. On the very first call mmSocket is null; that
     * exception is caught and logged. Returns the new socket for the worker to read and close, or
     * null when the connect or the write failed.
     */
    private BluetoothSocket sendBtMsg(String msg2send){
        if(!devicefound){
            new library(mcontext).alert(mcontext.getResources().getString(R.string.IDS_CANNOTFINDDEVICE));
            return null;
        }
        try {
            if(mmSocket.isConnected()){
                mmSocket.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            if(!mmSocket.isConnected()){
                mmSocket.connect();
            }
            OutputStream mmOutputStream = mmSocket.getOutputStream();
            mmOutputStream.write(msg2send.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return mmSocket;
    }


    // create timer thread to count seconds elapsed while we are waiting for user to send command
    // after a timeout, close this thread
    private void createtimer(final String labelstr) {
        // Reset so the label counts from 0 for each wait.
        seconds = 0;
        final Handler mHandler = new Handler();
        timerthread=new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Catches interrupts that arrive between ticks; sleep itself throws when
                        // interrupted while sleeping.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }

                        Thread.sleep(1000);
                        seconds++;

                        //request UI thread to display the new value within the handler
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //ensure you do not execute long-run operations in here
                                if(seconds>timelimit){
                                    closeonerror(mcontext.getResources().getString(R.string.IDS_CONNECTIONCLOSED));
                                }else {

                                    String blabel = labelstr + " " + String.valueOf(seconds) + "sec";

                                    if(updatedisplay) {
                                        ((newdeviceActivity) mcontext).setbtlabel(blabel);

                                    }
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        break;  //exit while(true)
                    }
                }

                mHandler.removeCallbacksAndMessages(null);
            }
        });
        timerthread.start();

    }



    /**
     * Returns the last GPS fix, or null when there is none or the permission is missing.
     */
    private Location getLastBestLocation() {
        LocationManager mLocationManager = (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);

        Location locationGPS=null;
        try {
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }catch(SecurityException e){
            e.printStackTrace();
        }
        return locationGPS;
    }


//Runnable that sends a message to the pi and waits for its reply in a background thread
    final class workerThread implements Runnable {
        private String btMsg; //message to deliver
        /**
         * Bound to the looper of the thread that builds the worker, so sendmessage must be called
         * from the UI thread for replies to reach it.
         */
        final Handler handler = new Handler();
        boolean workDone = false;
        // kept across reads so a reply split over several reads is assembled whole
        final byte[] readBuffer = new byte[1024];
        private int readBufferPosition = 0;
        long timestarted;
        // this exchange's own socket; a later exchange has its own
        private BluetoothSocket socket;

        public workerThread(String msg) {
            btMsg = msg;
            timestarted=System.currentTimeMillis();
        }


        /**
         * Polls available() instead of blocking on read, so an interrupt can end the loop.
         */
        public void run() {
            socket = sendBtMsg(btMsg);
            if (socket == null) {
                // Nothing was sent, e.g. the device is out of range: told as an unanswered exchange
                handler.post(new Runnable() {
                    public void run() {
                        resolveresponse("firsttimefailed");
                    }
                });
                return;
            }
            // Keep listening to the InputStream until an exception occurs
            while (!Thread.currentThread().isInterrupted()) {
                workDone = false;
                try {
                    // Read from the InputStream
                    InputStream mmInputStream = socket.getInputStream();
                    int bytesAvailable = mmInputStream.available();

                    if(bytesAvailable>0) {
                        firsttime=false;
                        byte[] packetBytes= new byte[bytesAvailable];

                        mmInputStream.read(packetBytes);
                        for (int i = 0; i < bytesAvailable; i++) {
                            byte b = packetBytes[i];
                            if (b == DELIMITER) {
                                byte[] encodedBytes = new byte[readBufferPosition];
                                System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                // The reply is decoded as US-ASCII, without the delimiter.
                                final String data = new String(encodedBytes, "US-ASCII");
                                readBufferPosition = 0;

                                // Hand the reply to the UI thread
                                handler.post(new Runnable() {
                                    public void run() {
                                        resolveresponse(data);
                                    }
                                });

                                // We received a packet
                                workDone = true;
                                // Only the first reply counts; bytes after the delimiter in the
                                // same read are dropped.
                                break;

                            } else {
                                // Keep filling the buffer until delimiter is encountered
                                if (readBufferPosition < readBuffer.length) {
                                    // Bytes past 1024 before a delimiter are dropped.
                                    // readBufferPosition is reset only when a delimiter arrives.
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }

                        if (workDone) {
                            // One reply per exchange: the socket is closed and the worker ends.
                            socket.close();
                            break; //while
                        }
                    }else{
                        if(firsttime) {
                            // With FIRSTTIMEWAIT 20 this fires once 20000 ms have passed since the
                            // worker was constructed.
                            if (System.currentTimeMillis() - timestarted >FIRSTTIMEWAIT* 1000) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        resolveresponse("firsttimefailed");
                                    }
                                });
                                workDone = true;
                                socket.close();
                                break; //while
                            }
                        } else if (System.currentTimeMillis() - timestarted > TIMELIMIT * 1000) {
                            // A later exchange, e.g. the position that has no reply, ends quietly;
                            // the timer reports a missing MSG3 reply.
                            break; //while
                        }

                    }



                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                    continue;

                } catch (IOException e) {
                    e.printStackTrace();
                    // Setting the interrupt flag ends the loop on the next check; the socket is
                    // then closed below. InterruptedIOException keeps polling.
                    Thread.currentThread().interrupt();
                    continue;

                }catch(Exception aux){
                    aux.printStackTrace();
                }
            } //while

            //check if we are out of the loop because workDone is true ( message received from from remote )
            //or if call was interrupted

            if (!workDone) {
                try{
                    socket.close();
                }catch(Exception aux){
                    aux.printStackTrace();
                }
            }
        }
    }



}
