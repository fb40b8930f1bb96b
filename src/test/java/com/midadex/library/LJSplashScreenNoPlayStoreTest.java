/*
 * Drives the splash on a "ja" device without LocalTestingDevice.install, so the module install
 * fails. The neutral button shows LJFailInstallProgressDialog and moves the locale to English only
 * after three seconds. The positive button switches to English at once and leads to a second alert
 * without that dialog. Meta-data languagePickerDarkTheme set to false gives a light alert, while
 * the default is dark.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The splash on this host, where there is no Play Store: every install fails (-14). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class LJSplashScreenNoPlayStoreTest {

    @Test
    public void failedInstallOffersRetryThenSwitchesToEnglish() throws Exception {
        LJSplashScreenLanguageSelection splash = Robolectric.buildActivity(LJSplashScreenLanguageSelection.class).setup().get();
        // The alert appears only after the asynchronous install fails, so this polls for it.
        LocalTestingDevice.idleUntil(() -> failureAlert() != null);
        AlertDialog alert = failureAlert();
        assertEquals("ja", language(splash));
        assertEquals(splash.getString(com.midadex.R.string.L_SPLASHSCREEN_InstallationFailedAlertTitle), shadowOf(alert).getTitle().toString());
        assertEquals(splash.getString(com.midadex.R.string.L_SPLASHSCREEN_InstallationFailed), shadowOf(alert).getMessage().toString());
        // With no meta-data, the alert's theme does not resolve as light.
        assertFalse(isLightTheme(alert));

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // After the neutral click, the timed progress dialog shows while the locale is still
        // Japanese.
        LocalTestingDevice.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LJFailInstallProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ja", language(splash));

        // Three seconds of main-looper time are enough for the switch to "en".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("en", language(splash));
    }

    @Test
    public void useEnglishAsksForEnglishAndAlertsAgain() throws Exception {
        LJSplashScreenLanguageSelection splash = Robolectric.buildActivity(LJSplashScreenLanguageSelection.class).setup().get();
        LocalTestingDevice.idleUntil(() -> failureAlert() != null);
        AlertDialog first = failureAlert();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first alert stays the latest until another is created, so this waits for a different
        // object.
        LocalTestingDevice.idleUntil(() -> failureAlert() != null && failureAlert() != first);
        assertEquals("en", language(splash));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof LJFailInstallProgressDialog));
    }

    @Test
    public void metaDataFalsePicksTheLightTheme() throws Exception {
        // The package manager's record of the splash is replaced before the activity is built, so
        // the splash sees the false flag.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), LJSplashScreenLanguageSelection.class), PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        info.metaData.putBoolean("languagePickerDarkTheme", false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

        Robolectric.buildActivity(LJSplashScreenLanguageSelection.class).setup();
        LocalTestingDevice.idleUntil(() -> failureAlert() != null);
        assertTrue(isLightTheme(failureAlert()));
    }

    /** The latest alert that is not a progress dialog. */
    private static AlertDialog failureAlert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a progress dialog can be the latest alert.
        // Returning null for it keeps idleUntil waiting for a real alert.
        return latest instanceof ProgressDialog ? null : latest;
    }

    private static String language(LJSplashScreenLanguageSelection splash) {
        // The first locale of the activity's configuration, which changes when the splash switches
        // language.
        return splash.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    private static boolean isLightTheme(Dialog dialog) {
        TypedValue value = new TypedValue();
        // Counts as light only if the attribute resolves and is nonzero; an unresolved attribute
        // counts as dark.
        return dialog.getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0;
    }
}
