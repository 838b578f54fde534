/*
 * Base activity for a modal progress spinner, OK-only alerts, two-button choice dialogs and
 * toasts. showSpinner always dismisses the current spinner first, so at most one spinner is
 * tracked, and onDestroy dismisses it. The latest alert or choice is remembered in mAlert so that
 * isShowingAlert can tell whether it is still on screen.
 */
package com.zenvobex.backend.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base screen holding the generic dialog helpers: spinner, alerts, choices and toasts.
 */
public class DTFragmentActivity extends AppCompatActivity {
    private ProgressDialog mSpinner;
    private AlertDialog mAlert;

    /**
     * Calls the wrapped listener with its own which: 1 for a choice's positive button, 0 for its
     * negative one.
     */
    public static class AlertListener implements DialogInterface.OnClickListener {
        private final DialogInterface.OnClickListener mListener;
        private final int mWhich;

        public AlertListener(DialogInterface.OnClickListener listener, int which) {
            mListener = listener;
            mWhich = which;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The platform's which argument is dropped and the fixed value from construction is
            // passed instead. The listener therefore sees 1 or 0 rather than the dialog's button
            // constants.
            mListener.onClick(dialog, mWhich);
        }
    }

    public void showSpinner(String message) {
        // Dismissing first means two calls in a row leave one spinner rather than two dialogs.
        hideSpinner();
        // true makes the dialog indeterminate: a spinning wheel with no progress figure.
        mSpinner = ProgressDialog.show(this, null, message, true);
    }

    public void hideSpinner() {
        if (mSpinner != null)
            mSpinner.dismiss();
        // Cleared even when it was already null, so hideSpinner may be called any number of times.
        mSpinner = null;
    }

    public void showError(Throwable error) {
        showAlert(new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                .setMessage(error.getMessage()));
    }

    public void showInfo(String message) {
        showAlert(new AlertDialog.Builder(this).setMessage(message));
    }

    private void showAlert(AlertDialog.Builder builder) {
        // Every plain alert gets an OK button with no listener, which only dismisses it. The new
        // dialog replaces any earlier one in mAlert.
        mAlert = builder.setPositiveButton(android.R.string.ok, null).show();
    }

    public void showChoice(String title, String message, String yes, String no, DialogInterface.OnClickListener listener) {
        mAlert = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(yes, new AlertListener(listener, 1))
                .setNegativeButton(no, new AlertListener(listener, 0)).show();
    }

    public void showChoice(String message, String yes, String no, DialogInterface.OnClickListener listener) {
        showChoice(null, message, yes, no, listener);
    }

    public boolean isShowingAlert() {
        // Only the most recent alert or choice is checked; an older one still open is not seen.
        return mAlert != null && mAlert.isShowing();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage(int message) {
        showMessage(getString(message));
    }

    public void showMessage(int message, int duration) {
        // Unlike the other overloads, the duration is the caller's (e.g. Toast.LENGTH_SHORT), and
        // the resource id goes straight to Toast.
        Toast.makeText(this, message, duration).show();
    }

    @Override
    protected void onDestroy() {
        // The spinner is dismissed before the activity is torn down, so the dialog does not
        // outlive its window.
        hideSpinner();
        super.onDestroy();
    }
}
