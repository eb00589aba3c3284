/*
 * A base activity that gives its subclasses a confirm dialog and one reused progress dialog.
 * showProgressDialog and hideProgressDialog are meant to be called in pairs, and hiding when
 * nothing is shown does nothing.
 */
package co.torrotor.barkcam.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import co.torrotor.barkcam.R;

/**
 * Base of the app's screens: the confirm and progress dialogs they share.
 */
public class BarkActivity extends AppCompatActivity {
    /**
     * Created on the first showProgressDialog and kept for this activity's life, so repeated calls
     * reuse the same dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The confirm button runs onConfirm; cancel only closes the dialog.
     */
    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.progress_message));
            // Not cancelable, so the back key cannot close it; only hideProgressDialog does.
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Both checks are needed, so a call before any show, or a second call in a row, does
        // nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
