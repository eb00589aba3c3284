package co.torrotor.barkcam.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import co.torrotor.barkcam.R;

/**
 * Asks for a rating on every fifth start of the camera screen, until the user has rated.
 */
public class RateMeDialog {
    private static final String KEY_STARTS = "KEY_RATE_STARTS";
    /**
     * Stored in place of the count once the user chose to rate: never ask again.
     */
    private static final long RATED = -1;
    private static final int STARTS_BEFORE_ASKING = 5;

    private RateMeDialog() { }

    public static void check(final Activity activity) {
        long starts = BarkPrefs.getLong(KEY_STARTS, 0);
        if (starts == RATED) {
            return;
        }
        starts++;
        // The count starts over when the dialog shows, so "Not now" asks again five starts later.
        BarkPrefs.putLong(KEY_STARTS, starts < STARTS_BEFORE_ASKING ? starts : 0);
        if (starts < STARTS_BEFORE_ASKING) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BarkPrefs.putLong(KEY_STARTS, RATED);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            BarkLog.w(RateMeDialog.class.getSimpleName(), "No store app", e);
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
