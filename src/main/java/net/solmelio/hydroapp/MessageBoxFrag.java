/*
 * Shows a message dialog built from string and drawable resource ids and reports the user's choice
 * back to the hosting activity. newInstance packs the ids and a button style into the fragment's
 * argument bundle; onCreateDialog reads them back and picks a one-button or a two-button
 * AlertDialog. Each button calls onActivityResult on the host, cast to DialogActivity, with
 * request code 103 and the host's own intent, so the host tells which choice was made only from
 * the result code.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageBoxFrag extends DialogFragment {
    /**
     * title, message and icon are resource ids. buttons picks the labels: 1 gives Yes/No, 2 gives
     * a lone OK with button2 stored as 0, and any other value gives OK/Cancel. Keeping them in the
     * arguments bundle lets onCreateDialog read them again when the fragment is recreated.
     */
    public static MessageBoxFrag newInstance(final int title,
                                         final int message,
                                         final int buttons,
                                         final int icon) {
        MessageBoxFrag frag = new MessageBoxFrag();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("icon",icon);
        switch (buttons) {

            case 1:
                args.putInt("button1", android.R.string.yes);
                args.putInt("button2", android.R.string.no);
                break;

            case 2:
                args.putInt("button1", android.R.string.ok);
                args.putInt("button2", 0);
                break;

            default:
                args.putInt("button1", android.R.string.ok);
                args.putInt("button2", android.R.string.cancel);
                break;
        }
        frag.setArguments(args);
        return (frag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int title = getArguments().getInt("title");
        final int message = getArguments().getInt("message");
        final int button1 =getArguments().getInt("button1");
        final int button2=getArguments().getInt("button2");
        final int icon = getArguments().getInt("icon");

        // A button2 of 0 selects the single-button form, which shows only the message, without the
        // title or icon.
        if (button2==0) {
            return(new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(button1),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                        Intent i = (getActivity()).getIntent();
                                        // An exception from the cast or from onActivityResult is
                                        // caught and dropped here.
                                        try {
                                            ((DialogActivity)
                                               getActivity()).onActivityResult(103, Activity.RESULT_OK, i);
                                        } catch (Exception e) {
                                        }
                                                  }
                                           }
                                   )
                    .create());
        }
        else {
            return(new AlertDialog.Builder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(button1),
                            new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog,
                                                int which) {
                                     Intent i = (getActivity()).getIntent();
                                     try {
                                         ((DialogActivity)
                                                 getActivity()).onActivityResult(103, Activity.RESULT_OK, i);
                                     } catch (Exception e) {
                                     }
                                }
                          }
                   )
                .setNegativeButton(getResources().getString(button2),
                            new DialogInterface.OnClickListener() {
                               // The negative button reports RESULT_CANCELED under the same
                               // request code 103. This call is not wrapped in a try, so a host
                               // that is not a DialogActivity throws ClassCastException here.
                               public void onClick(DialogInterface dialog,
                                           int which) {
                                   Intent i = (getActivity()).getIntent();
                                   ((DialogActivity)
                                         getActivity()).onActivityResult(103,Activity.RESULT_CANCELED, i);
                              }
                         }
                    )
                .create());
        }
    }
};
