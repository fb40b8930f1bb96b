package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Retry after a failed install, on the local-testing device. A class of its own, because Play
 * Core keeps the first test's local_testing folder for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class LJSplashScreenRetryTest {

    @Test
    public void retryThatSucceedsStartsTheNativeActivityOnce() throws Exception {
        LocalTestingDevice.install();
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "local_testing/app_ko.apk");
        File aside = new File(apk.getPath() + ".aside");
        apk.renameTo(aside);
        LJSplashScreenLanguageSelection splash = Robolectric.buildActivity(LJSplashScreenLanguageSelection.class).setup().get();
        LocalTestingDevice.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        aside.renameTo(apk);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        LocalTestingDevice.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LJNativeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
