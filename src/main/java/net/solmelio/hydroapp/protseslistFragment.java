/*
 * Shows the protses rows of one season in a RecyclerView and loads them from SQLite in pages
 * through the inner AsyncTask. The first page of up to 60 rows is read when the view is created.
 * Each time scrolling stops on the last row, up to 15 more rows with a later week are read. Each
 * page's rows get their media photos and texts attached, are merged with the shown rows, and go to
 * a fresh adapter, which then scrolls to the row whose week contains today. The iamreading flag
 * keeps loads from overlapping, and the add button opens a protsesFragment under the tag
 * "oneprotses".
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

public class protseslistFragment extends Fragment {
    /**
     * The list the adapter is built over; updatelist refills this same object rather than
     * replacing it.
     */
    protected ArrayList<PROTSREC> mDataset;
    protected Adapterprotseslist mAdapter;

    protected long seasons_id;
    protected long startdate;
    /**
     * Only passed through to the adapter.
     */
    protected long targetprotses_id;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * True from onPreExecute until onPostExecute of a load task; the scroll listener ignores
     * events while it is set.
     */
    protected boolean iamreading=false;
    private boolean isreadonly;

    /**
     * Position of the row for today's week, written by doInBackground and used by
     * setcurrentprotses; stays 0 if no row matched.
     */
    private int protslistcurrent = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment restores its fields from saved state; a new one needs arguments
        // with the same keys, since getArguments() is dereferenced here.
        if (savedInstanceState != null) {
            this.seasons_id = savedInstanceState.getLong("seasons_id");
            this.startdate = savedInstanceState.getLong("startdate");
            this.isreadonly = savedInstanceState.getBoolean("isreadonly");
            this.targetprotses_id = savedInstanceState.getLong("targetprotses_id");
        }
        else
        {
            this.seasons_id = this.getArguments().getLong("seasons_id");
            this.startdate = this.getArguments().getLong("startdate");
            this.isreadonly = this.getArguments().getBoolean("isreadonly");
            this.targetprotses_id = this.getArguments().getLong("targetprotses_id");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_protseslist, container, false);

                    Button addnew = (Button) rootView.findViewById(R.id.addnew);
                    if(addnew!=null)
                    addnew.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            FragmentManager fm = getFragmentManager();
                            // Any form already shown under the tag is removed first, so only one
                            // fragment stays tagged "oneprotses" in the container.
                            Fragment shownFrag = fm.findFragmentByTag("oneprotses");

                                if (shownFrag instanceof protsesFragment) {
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.remove(shownFrag);
                                    ft.commit();
                                }

                                Fragment oneprotsesFragment = new protsesFragment();
                                final Bundle bu = new Bundle();
                                // The new form gets id 0 plus this list's season and start date.
                                bu.putLong("id", 0);
                            bu.putLong("seasons_id",seasons_id);
                            bu.putLong("startdate", startdate);
                                oneprotsesFragment.setArguments(bu);

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.add(R.id.content_oneprotses, oneprotsesFragment, "oneprotses");
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                transaction.commit();
                    }
                });
            // In read-only mode the button is hidden, but its listener stays attached.
            if (isreadonly) if (addnew != null) addnew.setVisibility(View.GONE);

            initDataset(rootView);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            mLayoutManager = new LinearLayoutManager(getActivity());

            this.mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener () {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                // load the next records once the end of the list is reached
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    LinearLayoutManager linearLayoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager ();

                    // A stop event during a load is dropped rather than queued, so the user must
                    // scroll again after it finishes to trigger the next page.
                    if(iamreading) return;

                    int totalItemCount = linearLayoutManager.getItemCount ();
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition ();

                    // Loads only when the last item is visible. For example, with 60 rows, a last
                    // visible position of 59 gives 59 >= 59. An empty list gives -1 and never
                    // loads.
                    if (lastVisibleItem >= 0 && lastVisibleItem >= totalItemCount - 1){
                        String paddedweek=String.valueOf(mDataset.get(lastVisibleItem).getWeeksfromstart());
                        // Left-pads the last shown week with zeros to 8 characters: week 7 becomes
                        // "000000007", and substring(1) gives "00000007". That string is the lower
                        // bound for the next query.
                        paddedweek = ("00000000"+paddedweek).substring( paddedweek.length());
                            // A null root view means later pages never add the slider again; false
                            // selects the 15-row query after the padded week.
                            new protses_readnextrecs(null).execute(false,paddedweek);
                    }
                }
            });
        return rootView;
    }
    /**
     * Puts the remembered current-week row at the top of the list.
     */
    public void setcurrentprotses()
    {
        ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(protslistcurrent, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putLong("seasons_id", seasons_id);
        savedInstanceState.putLong("startdate", startdate);
        savedInstanceState.putBoolean("isreadonly", isreadonly);
        savedInstanceState.putLong("targetprotses_id", targetprotses_id);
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
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener, which holds a reference to this fragment through its inner class.
        if (mRecyclerView != null)
            mRecyclerView.clearOnScrollListeners();
    }

    /**
     * Shows the given rows in place of the shown ones and builds a new adapter over the same list
     * object. A later page comes with the shown rows before its own.
     */
    public void updatelist(ArrayList<PROTSREC> mDataset)
    {
        this.mDataset.clear();
        this.mDataset.addAll(mDataset);
        // A new adapter is built on every load, so the scroll position would reset without the
        // call to setcurrentprotses after it.
        mAdapter= new Adapterprotseslist(this.mDataset, getActivity(),seasons_id, this.startdate, targetprotses_id,isreadonly);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyItemRangeChanged(0, this.mDataset.size());
        setcurrentprotses();
    }

    public void initDataset(View rootView) {

        // The list is created only once, so a recreated view reuses the same list object.
        if (this.mDataset == null) {
            this.mDataset = new ArrayList<PROTSREC>();
        }

        // true with an empty week asks for the first page; the root view is passed so the slider
        // can be placed.
        new protses_readnextrecs(rootView).execute(true,"");

    }
    /**
     * Reads one page of rows off the UI thread. execute takes a Boolean (true for the first page)
     * and a padded week string, in that order.
     */
    public class protses_readnextrecs extends AsyncTask<Object, Void, Integer>
    {
        View rootview;
        ArrayList<PROTSREC> data;
        boolean hasimages;
        boolean fromstart;
        public protses_readnextrecs(View rootview)
        {
            this.data = new ArrayList<>();
            this.hasimages = false;
            this.rootview = rootview;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised on the UI thread before the task runs, so a second scroll event cannot start
            // an overlapping load; cleared in onPostExecute.
            iamreading=true;
        }
        @Override
        protected Integer doInBackground(Object... params) {
            int retval;
            // Kept in a field because onPostExecute needs it to decide whether to prepend the
            // shown rows.
            fromstart = (boolean)params[0];
            String paddedweek = (String)params[1];
            Activity activity = getActivity();
            retval=0;
            // A fragment that left its activity before its turn came has nothing to read for.
            if (activity == null) return retval;
            SQLsps sqlsps = new SQLsps(getActivity(),null);

            int mediacount=0;
            SQLiteOpenHelper sqlcreate; SQLiteDatabase thisdb;
            sqlcreate = new SQLcreate(activity);
            String readsql="";
            try {
                thisdb = sqlcreate.getReadableDatabase();
                // The first page holds up to 60 rows in week order. Later pages hold up to 15 rows
                // whose week is above the padded value.
                if(fromstart)
                readsql="SELECT * FROM protses WHERE seasons_id="+Long.toString(seasons_id)+" ORDER BY weeksfromstart LIMIT 60";
                else
                readsql="SELECT * FROM protses WHERE seasons_id="+Long.toString(seasons_id)+" AND weeksfromstart>\'"+paddedweek+ "\' ORDER BY weeksfromstart LIMIT 15";
                Cursor cursor = thisdb.rawQuery(readsql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            retval++;
                            PROTSREC item = new PROTSREC(cursor);
                            // Media rows are read through the same open database before it is
                            // closed below.
                            ArrayList<FOTOPROPS> mediafiles = sqlsps.getmediafiles(item.get_id(), thisdb);
                            String thephoto="";
                            String thefototext="";
                            // All of a row's photos are joined into one string and all texts into
                            // another, with no separator.
                            for(int i=0;i<mediafiles.size();i++)
                            {
                                thephoto+=mediafiles.get(i).getFoto();
                                thefototext+=mediafiles.get(i).getFototext();
                            }
                            mediacount+=mediafiles.size();
                            item.setFoto(thephoto);
                            item.setFototext(thefototext);
                            // mediacount accumulates over the whole page. Two rows with one file
                            // each give 2, which is above 1, so the slider is shown; a single file
                            // on the page is not enough.
                            if(mediacount>1&&!this.hasimages)
                                    this.hasimages=true;
                            data.add(item);
                            // Week indices in iscurrentweek start at 1 and weeksfromstart starts
                            // at 0, hence the +1. If several rows match today's week, the last one
                            // wins. The index is a position in the list shown after this load.
                            if(iscurrentweek(startdate, item.getWeeksfromstart()+1)>0)
                            {
                                // Example: on a later page with 60 shown rows, a match on the
                                // third new row gives 60 + 3 - 1 = 62. That is its position after
                                // onPostExecute puts the 60 shown rows in front.
                                protslistcurrent = (fromstart ? 0 : mDataset.size()) + data.size()-1;
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                thisdb.close();
            }
            catch(SQLiteException sql)
            {
                // A database error counts as zero rows read, so onPostExecute leaves the list as
                // it is.
                return 0;
            }

            return retval;
        }
        protected void onPostExecute (Integer retval)
        {
            super.onPostExecute(retval);
            // With no rows read, the shown list is left unchanged. A fragment that has left its
            // activity, as on a rotation, has no list to fill.
            if(retval>0 && isAdded())
            {
                // The shown rows are put in front so that updatelist, which replaces the list,
                // ends with old and new rows together.
                if(!fromstart) data.addAll(0, mDataset);
                updatelist(data);
            }
            if(hasimages && isAdded())
            {
                // Only the first load carries a root view, so the slider frame is swapped in at
                // most once per view.
                if (rootview != null)
                {
                    ((Space) rootview.findViewById(R.id.tinysliderspace)).setVisibility(View.GONE);
                    ((FrameLayout) rootview.findViewById(R.id.tinysliderframe)).setVisibility(View.VISIBLE);

                    slidertinyFragment slidertiny = new slidertinyFragment();
                    final Bundle bu = new Bundle();
                    bu.putLong("seasons_id",seasons_id);

                    slidertiny.setArguments(bu);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.add(R.id.tinysliderframe, slidertiny);
                    transaction.commit();
                }
            }

            // Cleared even when nothing was read, so a later scroll can try again.
            iamreading=false;
        }

        // returns the day number (1-7) within week i counted from startdate, or 0 if today is outside that week
        private int iscurrentweek(long startdate, int i) {
            Calendar startcal= Calendar.getInstance();
            startcal.setTimeInMillis(startdate);
            Calendar weekstartcal = (Calendar) startcal.clone();
            weekstartcal.add(Calendar.DATE, ((i-1)*7));
            Calendar weekendcal = (Calendar) startcal.clone();
            weekendcal.add(Calendar.DATE, ((i)*7));
            Calendar nowcal = Calendar.getInstance();
            if(nowcal.getTimeInMillis()>=weekstartcal.getTimeInMillis() && nowcal.getTimeInMillis()<weekendcal.getTimeInMillis())
            {
                // Example: ten days after startdate with i = 2, the window is days 7 to 14, daynr
                // = (10 - 7) = 3, and the method returns 4.
                int daynr = (int)((nowcal.getTimeInMillis()-weekstartcal.getTimeInMillis())/(1000*60*60*24));
                return daynr+1;
            }
            return 0;
        }
    }

}
