package com.midadex.library;

import android.content.Context;

import com.midadex.R;

/**
 * The progress dialog shown for the timed switch to English after a failed retry.
 */
class LJFailInstallProgressDialog extends LJSplashScreenProgressDialog {

    LJFailInstallProgressDialog(Context context, boolean bDarkTheme) {
        super(context, bDarkTheme);
        setMessage(context.getString(R.string.L_SPLASHSCREEN_InstallationFailed));
    }
}
