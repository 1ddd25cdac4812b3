/*
 * The licence dialog of the tutorial. Accepting stores "eula" as true; refusing closes the dialog
 * and leaves it false. Back does not close it.
 */
package com.talvovex.knockz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Each call to show() builds and shows a new dialog, and nothing here reads the stored "eula"
 * value first, so whoever calls it decides whether the licence has to be shown again.
 */
public class Eula {

    /**
     * The host activity both owns the dialog and supplies the context for the default shared
     * preferences that the accept button writes to.
     */
    private final Activity mActivity;

    public Eula(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_head)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously before the click handler returns, so any
                        // code that runs after the dialog closes already sees "eula" as true.
                        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("eula", true).commit();
                    }
                })
                .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No write happens here, so "eula" keeps its earlier value, false if it
                        // was never accepted.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
