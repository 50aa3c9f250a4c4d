package net.solmelio.hydroapp;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private static RecyclerView devicelist(MainActivity main) {
        return main.findViewById(R.id.devicelistbox);
    }

    private static String rowname(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.iot_name)).getText().toString();
    }

    @Test
    public void startShowsTitleMenuAndNewDeviceRow() {
        MainActivity main = screens.startmain();
        assertEquals("HydroApp", main.getSupportActionBar().getTitle().toString());
        RecyclerView list = devicelist(main);
        screens.waitfor(() -> list.getChildCount() == 1);
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), rowname(list, 0));
    }

    @Test
    public void addVirtualDeviceAppearsInList() {
        MainActivity main = screens.startmain();
        RecyclerView list = devicelist(main);
        screens.waitfor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        newdeviceActivity newdevice = screens.next(main, newdeviceActivity.class);
        newdevice.findViewById(R.id.virtualdevice).performClick();
        virtdevicePopUp popup = screens.next(newdevice, virtdevicePopUp.class);
        ((EditText) popup.findViewById(R.id.iotname)).setText("Tomatoes");
        popup.findViewById(R.id.id_ok).performClick();
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, newdevice);
        screens.returnresult(newdevice, main);
        RecyclerView relist = devicelist(main);
        screens.waitfor(() -> relist.getChildCount() == 2);
        assertEquals("Tomatoes", rowname(relist, 0));
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), rowname(relist, 1));
    }
}
