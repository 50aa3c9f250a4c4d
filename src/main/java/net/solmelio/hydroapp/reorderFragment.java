/*
 * Loads the devices of a subject through SQLsps.getdevicesfromsubj when its view is created, but
 * only when getSqluse() returns 1. updaterecs receives the loaded devices and shows copies of them
 * as DEVICEPROP rows in an Adapterreorderlist. It attaches an ItemTouchHelper whose callback wraps
 * that adapter. The adapter gets this fragment as its OnStartDragListener, so a drag it starts
 * comes back through onStartDrag. reorderActivity reads the result through getcurrentorder.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.solmelio.hydroapp.helper.OnStartDragListener;
import net.solmelio.hydroapp.helper.SimpleItemTouchHelperCallback;

/**
 * Shows the devices as a list that can be reordered by dragging. getcurrentorder returns the
 * arrangement.
 */
public class reorderFragment extends Fragment
    implements OnStartDragListener
{
    protected ArrayList<DEVICEREC> mDataset;
    protected Adapterreorderlist mAdapter;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    private long subjid;
    private ProgressBar pg;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Kept so the running load task stays reachable from the fragment.
     */
    SQLsps.getdevicesfromsubj task_getdevicesfromsubj;
    private boolean isconnected;
    public reorderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.subjid = savedInstanceState.getLong("subjid");
            // "isconneted" matches the key that reorderActivity writes.
            this.isconnected=savedInstanceState.getBoolean("isconneted");

        }
        else
        {
            // reorderActivity puts no "subjid" in the arguments, so from that screen getLong
            // returns 0.
            this.subjid = this.getArguments().getLong("subjid");
            this.isconnected=this.getArguments().getBoolean("isconneted");

        }
        // isconnected is always true after onCreate, whatever the saved state or arguments held.
        this.isconnected=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reorderlist, container, false);
        pg = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.devicelistbox);
        // Devices are loaded on every creation, so a recreated screen (rotation) shows them again.
        this.filllista();


        return rootView;
    }

    public void filllista() {
        getappedition ed = new getappedition(this.getActivity());
            // Since isconnected is always true, a load starts only when getSqluse() returns 1.
            if(isconnected||ed.getSqluse()==1){
                if(ed.getSqluse()==1) {
                    SQLsps sqlsps = new SQLsps(getActivity());
                    task_getdevicesfromsubj = sqlsps.new getdevicesfromsubj();
                        task_getdevicesfromsubj.execute(2, false,true,1);
                }
            }
    }


    /**
     * Requires updaterecs to have built the adapter first; reorderActivity checks mAdapter before
     * calling this.
     */
    public ArrayList<DEVICEPROP> getcurrentorder()
    {
        return mAdapter.getordereddevs();
    }

    public void updaterecs(ArrayList<DEVICEREC> devices)
    {
        ArrayList<DEVICEPROP> ordereddevs = new ArrayList<>();
        // The old rows are cleared and the old adapter is told about it before the new list
        // replaces them.
        if(mDataset!=null) {
            this.mDataset.clear();
            if(mAdapter!=null)
            mAdapter.notifyDataSetChanged();
        }
        this.mDataset = devices;
        for(int i=0;i<mDataset.size();i++)
        {
            // The adapter works on these copies (client id, name, sort number, page flag), not on
            // mDataset.
            ordereddevs.add(new DEVICEPROP(mDataset.get(i).getClientid(), mDataset.get(i).getIot_name(), mDataset.get(i).getSortnum(),mDataset.get(i).getShowinpage()));
        }
        mRecyclerView.setVisibility(View.VISIBLE);

        if(mRecyclerView!=null&&mDataset!=null) {

            mAdapter = new Adapterreorderlist(ordereddevs, getActivity(), this);
            this.mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyItemRangeChanged(0, mDataset.size());

            mRecyclerView.setHasFixedSize(true);
            this.mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The callback wraps the adapter, so drag and swipe events reach the adapter.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
        // The progress bar is hidden only once the devices have arrived.
        pg.setVisibility(View.GONE);
    }
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        // Valid only after updaterecs has created mItemTouchHelper.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putLong("subjid", this.subjid);
        // Saved alongside subjid so the device list is part of the saved state.
        savedInstanceState.putParcelableArrayList("devices",this.mDataset);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mRecyclerView != null)
                mRecyclerView.clearOnScrollListeners();
        }
        catch(NullPointerException npe)
        {

        }

    }
}
