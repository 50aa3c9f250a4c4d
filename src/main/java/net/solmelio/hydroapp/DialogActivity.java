package net.solmelio.hydroapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Window-less host of MessageBoxFrag. The int extras dlgtitle, dlgtext, dlgtype and icon go to
 * MessageBoxFrag.newInstance. The answer goes back as the String extra "retvalue": "1" for
 * yes/OK, "0" for no/cancel, Back or a tap outside the box.
 */
public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A box closed without a button (Back, tap outside) only removes the fragment, so its
        // removal counts as "0". Removals while finishing or rotating are not answers.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (!isFinishing() && !isChangingConfigurations())
                    closedialog(false);
            }
        }, false);

        // After recreation the FragmentManager restores the box itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A String icon (reorderActivity sends "") reads as 0, no icon.
            MessageBoxFrag frag = MessageBoxFrag.newInstance(intent.getIntExtra("dlgtitle", 0),
                    intent.getIntExtra("dlgtext", 0),
                    intent.getIntExtra("dlgtype", 0),
                    intent.getIntExtra("icon", 0));
            frag.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * MessageBoxFrag calls this with request 103 and RESULT_OK for the first button, RESULT_CANCELED
     * for the second.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103)
            closedialog(resultCode == RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        closedialog(false);
    }

    /**
     * Finishes with "retvalue" "1" (yes) or "0" (no), once.
     */
    private void closedialog(boolean yes) {
        if (isFinishing()) return;
        Intent resultintent = new Intent();
        resultintent.putExtra("retvalue", yes ? "1" : "0");
        setResult(yes ? RESULT_OK : RESULT_CANCELED, resultintent);
        finish();
    }
}
