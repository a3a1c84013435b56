/*
 * Builds a message-only ProgressDialog that neither back presses nor outside taps can dismiss;
 * callers must close it themselves.
 */
package com.obvalix.wv.Utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinning progress indicator with a message, shown while a request runs.
 **/
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }
}
