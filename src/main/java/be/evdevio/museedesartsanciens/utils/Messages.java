/*
 * Builds and shows alert dialogs straight away and returns without waiting; the user's answers
 * arrive through the listeners passed in.
 */
package be.evdevio.museedesartsanciens.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;

/**
 * Dialogs shown to the user. A dialog needs an activity's window, so a non-activity context is
 * replaced by the main activity.
 */
public class Messages {

    public static void showMessage(Context context, String title, String message) {
        // A null button listener makes OK only close the dialog.
        new AlertDialog.Builder(windowContext(context))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). Dismissing without a button calls cancelListener instead.
     */
    public static void askBoolean(Context context, String title, String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(windowContext(context))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    private static Context windowContext(Context context) {
        // When the navigation isn't an activity either, the given context is returned unchanged.
        if (!(context instanceof Activity) && MainActivity.mainNavigation instanceof Activity)
            return (Activity) MainActivity.mainNavigation;
        return context;
    }
}
