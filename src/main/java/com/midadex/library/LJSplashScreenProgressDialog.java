package com.midadex.library;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The splash's horizontal progress dialog, 0 to 100, that the user can't cancel, in the dark or
 * light device-default theme.
 */
class LJSplashScreenProgressDialog extends ProgressDialog {

    LJSplashScreenProgressDialog(Context context, boolean bDarkTheme) {
        super(context, bDarkTheme ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMax(100);
        setCancelable(false);
    }
}
