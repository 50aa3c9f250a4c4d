/*
 * Shows one row per week of a crop plan built from PROTSREC records, with the week's dates, lamp
 * hours, pH and EC, notes, a photo and up to five ingredient doses. onBindViewHolder fills a
 * recycled holder: it calls iscurrentweek to mark the week that contains today, diastimadates for
 * the date range, and SQLsps.ingredient_getnameunits once for each ingredient that is set. The pH
 * and EC columns follow the showph and showec keys in the appPrefs shared preferences, read once
 * in the constructor. Unless the adapter is read-only, tapping a row replaces any protsesFragment
 * tagged "oneprotses" with a new one for that record.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists PROTSREC rows, one per week of the crop that starts at cropstartdate. weeksfromstart is
 * zero based, so the row for weeksfromstart 0 is shown as week 1.
 */
public class Adapterprotseslist extends RecyclerView.Adapter<Adapterprotseslist.ViewHolder> 
{
    /**
     * Held by reference from the caller; the positions used by binding and by the row click index
     * into it.
     */
    private ArrayList<PROTSREC> mDataSet;
    private Context mcontext;
    /**
     * Fixed at construction: when true, ViewHolder attaches no row click, so rows cannot open the
     * details panel.
     */
    private boolean isreadonly;
    /**
     * seasons_id and cropstartdate (milliseconds) go into the details fragment's arguments.
     * cropstartdate also anchors every week's dates, and the record whose id equals
     * targetprotses_id gets the notice border.
     */
    private long seasons_id, cropstartdate, targetprotses_id;
    private boolean showtheph;
    private boolean showtheec;

    public Adapterprotseslist(ArrayList<PROTSREC> dl, Context context, long seasid, long cropdate, long target, boolean readonly)
    {
        mDataSet = dl;
        mcontext = context;
        seasons_id = seasid;
        cropstartdate = cropdate;
        isreadonly = readonly;
        targetprotses_id = target;

        //define which columns to show
        SharedPreferences shared = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        // A missing key counts as true, so both columns show until the preference is saved as
        // false.
        showtheph = shared.contains("showph") ? shared.getBoolean("showph", true) : true;
        showtheec = shared.contains("showec") ? shared.getBoolean("showec", true) : true;
    }


    @Override
    public Adapterprotseslist.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.protseslist_item_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) 
    {
        final PROTSREC prec = mDataSet.get(position);

        if (holder == null) return;

        // The stored week is zero based, so one is added before computing dates; a result of 0
        // means today falls outside this week.
        int dayofweek = iscurrentweek(cropstartdate, prec.getWeeksfromstart() + 1);
        LinearLayout itemback = holder.itembackView();
        ProgressBar pgb = holder.dayofweekView();

        // Visibility and background are set on both branches because holders are recycled and may
        // still carry the previous row's state. The target record always gets the notice border;
        // other rows get the "on" border only in the current week.
        if (dayofweek > 0) {
            pgb.setVisibility(View.VISIBLE);

            if (targetprotses_id == prec.get_id()) {
                itemback.setBackgroundResource(R.drawable.listboxbordernotice);
            } else {
                itemback.setBackgroundResource(R.drawable.listboxborderon);
            }

            // The bar shows how far into the week today is, from 1 on the week's first day.
            pgb.setProgress(dayofweek);
        } else {
            pgb.setVisibility(View.GONE);

            if (targetprotses_id == prec.get_id()) {
                itemback.setBackgroundResource(R.drawable.listboxbordernotice);
            } else {
                itemback.setBackgroundResource(R.drawable.listboxborder);
            }
        }

        TextView tv = holder.getweeksfromstartView();

        if (tv != null) {
            tv.setText(String.valueOf(prec.getWeeksfromstart() + 1));
        }

        tv = holder.getlamponminutesView();

        if (tv != null) {
            // Stored as minutes and shown as whole hours by integer division, so 90 becomes 1.
            tv.setText(String.valueOf(prec.getLamponminutes() / 60));
        }

        tv = holder.datesView();

        if (tv != null) {
            tv.setText(diastimadates(cropstartdate, prec.getWeeksfromstart() + 1));
        }

        tv = holder.blablaView();

        if (tv != null) {
            // Notes are hidden when empty and made visible again otherwise, because a recycled
            // holder may have hidden them for an earlier row.
            if (prec.getBlabla().isEmpty()) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(prec.getBlabla()));
            }
        }

        TextView showph = holder.phView();
        Space phecviews = holder.phecviewsView();

        // With both columns off, the spacer takes their place. With either on, the spacer is
        // removed and a switched-off column is made invisible, so it still holds its width.
        if (!showtheph && !showtheec) {
            if (showph != null) {
                showph.setVisibility(View.GONE);
            }

            TextView showec = holder.ecView();

            if (showec != null) {
                showec.setVisibility(View.GONE);
            }

            if (phecviews!= null) {
                phecviews.setVisibility(View.VISIBLE);
            }
        } else {
            if (phecviews!= null) {
                phecviews.setVisibility(View.GONE);
            }

            if (showtheph) {
                if (showph != null) {
                    showph.setText(String.format("%s:%s", mcontext.getResources().getString(R.string.IDS_PH), prec.getPh()));
                }
            } else {
                if (showph != null) {
                    showph.setVisibility(View.INVISIBLE);
                }
            }

            TextView showec = holder.ecView();

            if (showtheec) {
                if (showec != null) {
                    showec.setText(String.format("%s:%s", mcontext.getResources().getString(R.string.IDS_EC), prec.getEc()));
                }
            } else {
                if (showec != null) {
                    showec.setVisibility(View.INVISIBLE);
                }
            }
        }

        ImageButton fotoview = holder.fotoView();
        LinearLayout textsection = holder.textsectionView();

        //set some picture
        if (prec.getFoto().isEmpty()) {
            // Without a photo the button is gone and the text section takes weight 2; with one,
            // the text section takes 1.7, which leaves room for the button.
            fotoview.setVisibility(View.GONE);
            textsection.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        } else {
            fotoview.setVisibility(View.VISIBLE);
            textsection.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (float)1.7));

            // The foto field can hold several paths separated by newlines; only the first becomes
            // the thumbnail, while the whole string goes to picturecolazActivity along with the
            // photo text and 119 as "returncast".
            String[] snimkaart = prec.getFoto().split("\n");

            if (snimkaart.length > 0) {
                fotoview.setImageBitmap(BitmapFactory.decodeFile(snimkaart[0]));
            }

            fotoview.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(mcontext, picturecolazActivity.class);
                    intent.putExtra("photofile", prec.getFoto());
                    intent.putExtra("photofiletext", prec.getFototext());
                    intent.putExtra("returncast", 119);
                    mcontext.startActivity(intent);
                }
            });
        }

        //get all ingredient data
        SQLsps dpsqls = new SQLsps(mcontext, null);
        // A new SQLsps is made on every bind, and this one array variable is reused for each
        // ingredient lookup.
        String[] ingredparms = null;

        //ingredient 1
        if (prec.getIngredient1_id() > 1) {
            // Ingredient ids of 1 or below mean no ingredient; for ingredients 1 and 2 the line is
            // then kept but blanked. From the lookup, a non-empty element 2 is shown after element
            // 0. Otherwise a zero dose shows elements 0 and 1, and any other dose is printed
            // between them, so a dose of 2.5f gives element 0, "2.5", then element 1.
            TextView ingred1 = holder.ingred1View();

            if (ingred1 != null) {
                ingredparms = dpsqls.ingredient_getnameunits(prec.get_id(), prec.getIngredient1_id(), prec.getSeasons_id(), prec.getDosi1());

                if (!ingredparms[2].isEmpty()) {
                    ingred1.setText(String.format("%s   %s", ingredparms[0], ingredparms[2]));
                } else {
                    if (prec.getDosi1() == 0.0f) {
                        ingred1.setText(String.format("%s   %s", ingredparms[0], ingredparms[1]));
                    } else {
                        ingred1.setText(String.format("%s   %s %s", ingredparms[0], prec.getDosi1(), ingredparms[1]));
                    }
                }
            }
        }
        else if (holder.ingred1View() != null) holder.ingred1View().setText("");

        //ingredient 2
        if (prec.getIngredient2_id() > 1) {
            TextView ingred2 = holder.ingred2View();

            if (ingred2 != null) {
                ingredparms = dpsqls.ingredient_getnameunits(prec.get_id(), prec.getIngredient2_id(), prec.getSeasons_id(), prec.getDosi2());

                if (!ingredparms[2].isEmpty()) {
                    ingred2.setText(String.format("%s   %s", ingredparms[0], ingredparms[2]));
                } else {
                    if (prec.getDosi2() == 0.0f) {
                        ingred2.setText(String.format("%s   %s", ingredparms[0], ingredparms[1]));
                    } else {
                        ingred2.setText(String.format("%s   %s %s", ingredparms[0], prec.getDosi2(), ingredparms[1]));
                    }
                }
            }
        }
        else if (holder.ingred2View() != null) holder.ingred2View().setText("");

        //ingredient 3
        if (prec.getIngredient3_id() > 1) {
            TextView ingred3 = holder.ingred3View();

            if (ingred3 != null) {
                // Lines three to five are hidden when unset, so they must be made visible again
                // when a recycled holder is bound to a row that uses them.
                ingred3.setVisibility(View.VISIBLE);
                ingredparms = dpsqls.ingredient_getnameunits(prec.get_id(), prec.getIngredient3_id(), prec.getSeasons_id(), prec.getDosi3());

                if (!ingredparms[2].isEmpty()) {
                    ingred3.setText(String.format("%s   %s", ingredparms[0], ingredparms[2]));
                } else {
                    if (prec.getDosi3() == 0.0f) {
                        ingred3.setText(String.format("%s   %s", ingredparms[0], ingredparms[1]));
                    } else {
                        ingred3.setText(String.format("%s   %s %s", ingredparms[0], prec.getDosi3(), ingredparms[1]));
                    }
                }
            }
        }
        else if (holder.ingred3View() != null) holder.ingred3View().setVisibility(View.GONE);

        //ingredient 4
        if (prec.getIngredient4_id() > 1) {
            TextView ingred4 = holder.ingred4View();

            if (ingred4 != null) {
                ingred4.setVisibility(View.VISIBLE);
                ingredparms = dpsqls.ingredient_getnameunits(prec.get_id(), prec.getIngredient4_id(), prec.getSeasons_id(), prec.getDosi4());

                if (!ingredparms[2].isEmpty()) {
                    ingred4.setText(String.format("%s   %s", ingredparms[0], ingredparms[2]));
                } else {
                    if (prec.getDosi4() == 0.0f) {
                        ingred4.setText(String.format("%s   %s", ingredparms[0], ingredparms[1]));
                    } else {
                        ingred4.setText(String.format("%s   %s %s", ingredparms[0], prec.getDosi4(), ingredparms[1]));
                    }
                }
            }
        }
        else if (holder.ingred4View() != null) holder.ingred4View().setVisibility(View.GONE);

        //ingredient 5
        if (prec.getIngredient5_id() > 1) {
            TextView ingred5 = holder.ingred5View();

            if (ingred5 != null) {
                ingred5.setVisibility(View.VISIBLE);
                ingredparms = dpsqls.ingredient_getnameunits(prec.get_id(), prec.getIngredient5_id(), prec.getSeasons_id(), prec.getDosi5());

                if (!ingredparms[2].isEmpty()) {
                    ingred5.setText(String.format("%s   %s", ingredparms[0], ingredparms[2]));
                } else {
                    if (prec.getDosi5() == 0.0f) {
                        ingred5.setText(String.format("%s   %s", ingredparms[0], ingredparms[1]));
                    } else {
                        ingred5.setText(String.format("%s   %s %s", ingredparms[0], prec.getDosi5(), ingredparms[1]));
                    }
                }
            }
        }
        else if (holder.ingred5View() != null) holder.ingred5View().setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() 
    {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView weeksfromstart;
        private final TextView lamponminutes;
        private final TextView dates;
        private final TextView ingred1, ingred2, ingred3, ingred4, ingred5, blabla;
        private final TextView showph, showec;
        private final Space phecviews;
        private final LinearLayout itemback;
        private final ProgressBar pgb;
        private final ImageButton fotobtn;
        private final LinearLayout textsection;

        public ViewHolder(View v) 
        {
            super(v);

            // The listener is fixed when the holder is created, so isreadonly must already be set
            // when the first row is inflated.
            if (!isreadonly) {
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        //show the details panel
                        int position = getAdapterPosition();

                        // The record is picked by the holder's position at click time, not at bind
                        // time.
                        PROTSREC protsrec = mDataSet.get(position);

                        //check if the protses fragment is not already on the screen
                        FragmentManager fragmentManager = ((Activity) mcontext).getFragmentManager();
                        // Any details panel already shown under this tag is removed first, so only
                        // one protsesFragment sits in content_oneprotses at a time.
                        Fragment fragmentProtses = fragmentManager.findFragmentByTag("oneprotses");

                        if (fragmentProtses instanceof protsesFragment) {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(fragmentProtses);
                            transaction.commit();
                        }

                        //define the fragment to show
                        Fragment fragment = new protsesFragment();

                        //bundle the parameters
                        Bundle bundle = new Bundle();
                        // The fragment receives the record id, the season id and the crop start
                        // date as its arguments.
                        bundle.putLong("id", protsrec.get_id());
                        bundle.putLong("seasons_id", seasons_id);
                        bundle.putLong("startdate", cropstartdate);
                        fragment.setArguments(bundle);

                        //start fragment
                        FragmentTransaction transaction = ((Activity) mcontext).getFragmentManager().beginTransaction();
                        // Added under the same tag the lookup above searches for, so the next tap
                        // finds and removes it.
                        transaction.add(R.id.content_oneprotses, fragment, "oneprotses");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.commit();
                    }
                });
            }

            // Views are looked up once per holder. The layout must provide the photo button, text
            // section, progress bar and background views, which binding uses directly; the text
            // views are null-checked before use.
            weeksfromstart = (TextView) v.findViewById(R.id.weeksfromstart);
            lamponminutes = (TextView) v.findViewById(R.id.lamponminutes);
            dates = (TextView) v.findViewById(R.id.dates);
            ingred1 = (TextView) v.findViewById(R.id.ingred1);
            ingred2 = (TextView) v.findViewById(R.id.ingred2);
            ingred3 = (TextView) v.findViewById(R.id.ingred3);
            ingred4 = (TextView) v.findViewById(R.id.ingred4);
            ingred5 = (TextView) v.findViewById(R.id.ingred5);
            blabla = (TextView) v.findViewById(R.id.blabla);
            showph = (TextView) v.findViewById(R.id.ph);
            showec = (TextView) v.findViewById(R.id.ec);
            phecviews = (Space) v.findViewById(R.id.phecviews);
            itemback = (LinearLayout) v.findViewById(R.id.itemback);
            pgb = (ProgressBar) v.findViewById(R.id.dayofweek);
            fotobtn = (ImageButton) v.findViewById(R.id.foto);
            textsection = (LinearLayout) v.findViewById(R.id.textsection);
        }

        public TextView getweeksfromstartView() 
        {
            return weeksfromstart;
        }
        public TextView getlamponminutesView()
        {
            return lamponminutes;
        }
        public TextView datesView()
        {
            return dates;
        }
        public TextView ingred1View()
        {
            return ingred1;
        }
        public TextView ingred2View() { return ingred2; }
        public TextView ingred3View() { return ingred3; }
        public TextView ingred4View() { return ingred4; }
        public TextView ingred5View() { return ingred5; }
        public TextView blablaView()
        {
            return blabla;
        }
        public TextView phView() { return showph; }
        public TextView ecView()
        {
            return showec;
        }
        public Space phecviewsView() { return phecviews; }
        public LinearLayout itembackView()
        {
            return itemback;
        }
        public ProgressBar dayofweekView() { return pgb; }
        public ImageButton fotoView() { return fotobtn; }
        public LinearLayout textsectionView() { return textsection; }
    }

    //if the current date is inside the week, return the day of the week (from 1) else return 0
    private int iscurrentweek(long cropdt, int currweek)
    {
        int dayofweek = 0;

        //define start and ending date of a given week
        Calendar startcrop = Calendar.getInstance();
        startcrop.setTimeInMillis(cropdt);

        Calendar start = (Calendar) startcrop.clone();
        // Week n runs from cropdt plus 7*(n-1) days up to, but not including, cropdt plus 7*n
        // days; adding calendar days keeps the clock time of cropdt on both bounds.
        start.add(Calendar.DATE, (currweek - 1) * 7); // number of days to start date

        //start of next week
        Calendar end = (Calendar) startcrop.clone();
        end.add(Calendar.DATE, currweek * 7);

        Calendar currdt = Calendar.getInstance();

        //check if the current date inside given bounds
        if (currdt.getTimeInMillis() >= start.getTimeInMillis() && currdt.getTimeInMillis() < end.getTimeInMillis()) {
            // Whole days elapsed since the week's start, plus one. Example: with the crop started
            // at midnight and currweek 2, the week runs from day 7 to day 14; at noon on day 9,
            // 2.5 days have elapsed, which truncates to 2, giving 3.
            dayofweek = (int) ((currdt.getTimeInMillis() - start.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS) + 1;
        }

        return dayofweek;
    }

    //start crop date in milliseconds
    private String diastimadates(long cropdt, int week)
    {
        // Builds a label such as "Mar 1 - 7", or "Mar 28 - Apr 3" when the week crosses into
        // another month, with month abbreviations in the device's default locale.
        String mondate;

        //get start of the week
        Calendar startcrop = Calendar.getInstance();
        startcrop.setTimeInMillis(cropdt);

        Calendar start = (Calendar) startcrop.clone();
        start.add(Calendar.DATE, (week - 1) * 7); // number of days to start date

        //get end of the week
        Calendar end = (Calendar) startcrop.clone();
        // The end is six days after the start, so the label covers seven days inclusive; week 1 of
        // a crop started on March 28 ends on April 3.
        end.add(Calendar.DATE, week * 7 - 1);

        //compare months
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String startmonth = month_date.format(start.getTime());
        String endmonth = month_date.format(end.getTime());

        //format the week dates
        if (startmonth.equals(endmonth)) {
            mondate = startmonth + " " + start.get(Calendar.DAY_OF_MONTH) + " - " + end.get(Calendar.DAY_OF_MONTH);
        } else {
            mondate = startmonth + " " + start.get(Calendar.DAY_OF_MONTH) + " - " + endmonth + " " + end.get(Calendar.DAY_OF_MONTH);
        }
        return mondate;
    }
}
