/*
 * Shows the devices of one subject in a RecyclerView and fetches the list again each time the
 * fragment starts. filllista reads the sort preference and then does one of three things: it
 * starts the SQLite task from SQLsps, it starts the filldevicelistWSCall web task, or, when
 * neither can run, it alerts the user and shows the retry button. The web task parses the JSON
 * reply into mDataset, appends a new-device placeholder, sorts the list and binds a fresh
 * Adapterdevlist. updaterecs binds a list handed in from outside in the same way. subjid,
 * isconnected and mDataset come from the arguments on first creation and from the saved state
 * after that, and tasks still running are cancelled in onStop.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class devicelistFragment extends Fragment {
    /**
     * Holds the devices bound to the adapter. It is saved to and restored from the instance state
     * under "devices", and updaterecs replaces the reference instead of copying into it.
     */
    protected ArrayList<DEVICEREC> mDataset;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected Adapterdevlist mAdapter;
    filldevicelistWSCall task_filldevicelistWSCall;
    private long subjid;
    private boolean isconnected;
    private ProgressBar pg;
    private Gson gson = new Gson();
    /**
     * Both task fields are kept so that onStop can cancel whichever one is still running.
     */
    SQLsps.getdevicesfromsubj task_getdevicesfromsubj;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // A non-null bundle means the fragment is being recreated, so the saved list is reused.
        // The key "isconneted" must keep the same spelling that onSaveInstanceState writes.
        if(bundle!=null)
        {
            mDataset = bundle.getParcelableArrayList("devices");
            subjid=bundle.getLong("subjid");
            isconnected=bundle.getBoolean("isconneted");
        }
        else
        {
            // On first creation, getArguments() must hold subjid and isconneted. The list starts
            // empty until filllista fills it.
            subjid = getArguments().getLong("subjid");
            isconnected=getArguments().getBoolean("isconneted");
            mDataset=new ArrayList<>();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s)
    {
        View view= inflater.inflate(R.layout.fragment_devicelist, container, false);
        pg=view.findViewById(R.id.progressBar1);
        mRecyclerView=view.findViewById(R.id.devicelistbox);
        mLayoutManager=new LinearLayoutManager(getActivity());
        // On a freshly inflated view the RecyclerView has no layout manager yet, so
        // setRecyclerViewLayoutManager scrolls to position 0. It also replaces the manager built
        // on the line above.
        setRecyclerViewLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView rv,int dx,int dy)
            {
                super.onScrolled(rv,dx,dy);
            }
            @Override
            public void onScrollStateChanged(RecyclerView rv,int state)
            {
            }

        }
        );

        // Places a banner ad inside the view's adView container. getappedition loads an ad there
        // only for edition 1.
        new getappedition(getActivity()).displayad(view, this.getActivity().getResources().getString(R.string.banner_ad_mainact));
        return view;
    }
    public void filllista()
    {
        pg.setVisibility(View.VISIBLE);
        getappedition applied=new getappedition(getActivity());
        SharedPreferences prefs = getActivity().getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        // The sort preference defaults to 0 when the key is absent. sortmDataset reads the same
        // preference again after a web fetch.
        int sort=0;
        if (prefs.contains("sortdevlistnew"))
        {
            sort=prefs.getInt("sortdevlistnew", 0);
        }
        else
        {
            sort=0;
        }
        // The SQLite path runs even without a connection. The web service path needs isconnected.
        // With neither, the user gets an alert and the retry button.
        if(isconnected || (applied.getSqluse()==1))
        {
            if(applied.getSqluse()==1)
            {
                SQLsps sqls=new SQLsps(getActivity());
                task_getdevicesfromsubj = sqls.new getdevicesfromsubj();
                // The sort value goes to the SQLite task as its first argument.
                task_getdevicesfromsubj.execute(sort,true,false,0);
            }
            else
            {
                task_filldevicelistWSCall = new filldevicelistWSCall();
                task_filldevicelistWSCall.execute();
            }
        }
        else
        {
            pg.setVisibility(View.GONE);
            library lib=new library(getActivity());
            lib.alert(getActivity().getResources().getString(R.string.IDS_NEEDACTIVECONNECTION));
            ((MainActivity)getActivity()).retrybutton(true);
        }
    }

    /**
     * Takes received as the new list object and binds it to a new adapter, then hides the progress
     * bar and the retry button. The old list is cleared and its adapter notified first. When
     * received is null, no new adapter is set and the old one keeps showing its now empty list.
     */
    public void updaterecs(ArrayList<DEVICEREC> received)
    {
        if(mDataset!=null)
        {
            mDataset.clear();
            if(mAdapter!=null)
                mAdapter.notifyDataSetChanged();
        }
        mDataset=received;
        mRecyclerView.setVisibility(View.VISIBLE);
        if(mRecyclerView!=null && mDataset!=null)
        {
            mAdapter = new Adapterdevlist(mDataset,subjid,getActivity());
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyItemRangeChanged(0,mDataset.size());
        }
        ((MainActivity)getActivity()).retrybutton(false);
        pg.setVisibility(View.GONE);
    }
    /**
     * Fetches the device list for subjid from the "getdevicesfromsubj" web method off the UI
     * thread, then rebuilds mDataset on the UI thread in onPostExecute. responseJSON carries the
     * reply between the two steps, and a null value means the call failed.
     */
    private class filldevicelistWSCall extends AsyncTask<String, Void, Void>
    {
        private String responseJSON;

        @Override
        protected void onPreExecute()
        {
            pg.setVisibility(View.VISIBLE);
            pg.bringToFront();
            // This flag is raised here and lowered at the start of onPostExecute, so it is true
            // while the request is in flight.
            Globals.getInstance().iamreadingserver=true;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String []paramNames={"ssubject_id"};
            String []paramsVals={null};
            String noenc=getResources().getString(R.string.ERR_OUTOFMEMORY);
                // If encryption throws, paramsVals[0] stays null and the request is still sent
                // with a null parameter.
                try
                {
                    paramsVals[0]=bizobject.Encryptandroid(String.valueOf(subjid),noenc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            library lib=new library(getActivity());
            responseJSON=lib.invokeJSONWS(paramNames,paramsVals,"getdevicesfromsubj");
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Void result)
        {
            library lib=new library(getActivity());
            Globals.getInstance().iamreadingserver=false;
            boolean haserror=false;
            boolean serverfailed=false;
            pg.setVisibility(View.GONE);
            if(responseJSON==null)
            {
                lib.alert(getResources().getString(R.string.IDS_SERVICEERROR));
                haserror=true;
            }
            else
            {
                try
                {
                    // The list is cleared before parsing, so a reply that fails to parse leaves it
                    // empty rather than holding stale rows.
                    mDataset.clear();
                    Type itemsType = new TypeToken<ArrayList<DEVICEREC>>(){}.getType();
                    ArrayList<DEVICEREC> fil = gson.fromJson(responseJSON, itemsType);
                    // Each parsed record has only six fields copied into a new DEVICEREC. When
                    // subjid is 0 the loop stops at once, and the list ends up holding only the
                    // placeholder.
                    for(int i=0;i<fil.size();i++)
                    {
                        if(subjid==0)
                            break;
                        DEVICEREC rec=new DEVICEREC();
                        rec.setIpaddress(fil.get(i).getIpaddress());
                        rec.setLocalipaddress(fil.get(i).getLocalipaddress());
                        rec.setPort(fil.get(i).getPort());
                        rec.setIot_class(fil.get(i).getIot_class());
                        rec.setIot_name(fil.get(i).getIot_name());
                        rec.setClientid(fil.get(i).getClientid());
                        mDataset.add(rec);
                        // a port of -1 marks that the server could not reach its database
                        if(fil.get(i).getPort()==-1)
                        {
                            // The record with port -1 has already been added before the loop
                            // breaks, so mDataset.get(0) exists when serverfailed is logged below.
                            // For example, a -1 port at index 2 leaves three records plus the
                            // placeholder.
                            haserror=true;
                            serverfailed=true;
                            break;
                        }
                    }
                    // The placeholder carries only a name, and sortmDataset relies on it being the
                    // last element.
                    DEVICEREC newrec=new DEVICEREC();
                    newrec.setIot_name(getActivity().getResources().getString(R.string.IDS_NEWDEVICE));
                    mDataset.add(newrec);
                }
                catch(Exception ee)
                {
                    lib.alert(getResources().getString(R.string.ERR_GETTINGSERVERDATA));
                    haserror=true;
                }
                catch(OutOfMemoryError eEO)
                {
                    lib.alert(getResources().getString(R.string.ERR_OUTOFMEMORY));
                    haserror=true;
                }
            }

            // On any error the list is hidden and the retry button is shown in its place.
            if(haserror)
            {
                if(serverfailed)
                {
                    Log.e("gamietai","filldevicelistWSCall()\n"+mDataset.get(0).getIpaddress());
                    lib.alert(getResources().getString(R.string.ERR_GANNOTCONNECTTOSERVERSQL));
                }
                mRecyclerView.setVisibility(View.GONE);
                ((MainActivity)getActivity()).retrybutton(true);
            }
            else
            {
                Log.e("gamietai","filldevicelistWSCall() haserror="+String.valueOf(haserror?1:0));
                mRecyclerView.setVisibility(View.VISIBLE);
                if(mRecyclerView!=null && mDataset!=null)
                {
                    // Sorting runs after the placeholder is appended and leaves it last.
                    sortmDataset();
                    // Each successful fetch builds a new adapter instead of reusing mAdapter.
                    mAdapter = new Adapterdevlist(mDataset,subjid,getActivity());
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyItemRangeChanged(0,mDataset.size());
                }
                ((MainActivity)getActivity()).retrybutton(false);
            }
        }
    }
    /**
     * Sorts only when the preference is 1. Any other value keeps the server's order. With mode 1,
     * every Iot_name must be non-null, since compareToIgnoreCase is called on both sides. The
     * last entry, the new-device placeholder, stays at the end.
     */
    private void sortmDataset() {
        SharedPreferences prefs = getActivity().getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        int sort=0;
        if (prefs.contains("sortdevlistnew"))
            sort = prefs.getInt("sortdevlistnew",0);
        else
            sort=0;
        if(sort==1)
            Collections.sort
        (
                mDataset.subList(0,mDataset.size()-1),new Comparator<DEVICEREC>()
                {
            @Override
            public int compare(DEVICEREC item1, DEVICEREC item2)
            {
                return (item1.getIot_name()).compareToIgnoreCase(item2.getIot_name());
            }
        }
        );
    }
    /**
     * Swaps in a new LinearLayoutManager and scrolls back to the first fully visible item. Any
     * existing manager must be a LinearLayoutManager, or the cast fails.
     */
    public void setRecyclerViewLayoutManager()
    {
        int scrollPosition=0;
        if(mRecyclerView.getLayoutManager()!=null)
            scrollPosition=((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        mLayoutManager=new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        state.putLong("subjid",subjid);
        state.putBoolean("isconneted",isconnected);
        state.putParcelableArrayList("devices",mDataset);
        super.onSaveInstanceState(state);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // The list is fetched again on every start, so a task cancelled in onStop is replaced by a
        // new request on the next start.
        filllista();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // Only tasks in the RUNNING state are cancelled. cancel(true) may interrupt the background
        // thread, and a cancelled AsyncTask skips onPostExecute, so the views are not touched
        // after the fragment stops.
        if(task_filldevicelistWSCall!=null)
            if(task_filldevicelistWSCall.getStatus() == AsyncTask.Status.RUNNING)
            {
                task_filldevicelistWSCall.cancel(true);
                task_filldevicelistWSCall=null;
            }
        if(task_getdevicesfromsubj!=null)
            if(task_getdevicesfromsubj.getStatus() == AsyncTask.Status.RUNNING)
            {
                task_getdevicesfromsubj.cancel(true);
                task_getdevicesfromsubj=null;
            }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Removes the scroll listener that onCreateView added.
            if(mRecyclerView!=null)
                mRecyclerView.clearOnScrollListeners();
        }
        catch(NullPointerException e) {}

    }
}
