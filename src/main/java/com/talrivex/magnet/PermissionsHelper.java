/*
 * Shows a non-cancelable "Permissions denied" dialog on the UI thread that offers to open this
 * app's system settings page or to dismiss. When importantAlert is set, either button also calls
 * the native importantAlertClosed, so native code learns the dialog has closed.
 */
package com.talrivex.magnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionsHelper {

    private final Context m_context;

    public PermissionsHelper(Context context) {
        this.m_context = context;
    }

    /**
     * m_context must be an Activity, because it is cast to one to reach runOnUiThread; any other
     * Context throws ClassCastException here.
     */
    public void showAlert(final String message, final boolean importantAlert) {

        ((Activity) m_context).runOnUiThread(new Runnable() {
            public void run() {

                // Not cancelable, so the dialog can only be closed through one of its two buttons.
                new AlertDialog.Builder(m_context)
                    .setTitle("Permissions denied")
                    .setMessage(message)
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The settings screen is started first, then the native callback runs.
                            ShowAppInfo();
                            if (importantAlert)
                                importantAlertClosed();
                        }})
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (importantAlert)
                                importantAlertClosed();
                        }})
                    .setCancelable(false)
                    .create()
                    .show();
            }
        });
    }

    /**
     * Opens the system application-details screen for this app's package.
     */
    private void ShowAppInfo() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", m_context.getPackageName(), null);
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        m_context.startActivity(intent);
    }

    public native void importantAlertClosed();
}
