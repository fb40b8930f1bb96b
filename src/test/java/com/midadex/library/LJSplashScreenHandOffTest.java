/*
 * Runs the splash on a Japanese-locale device prepared by LocalTestingDevice, where Play Core's
 * local testing installs the language module. It checks the hand-off: LJNativeActivity is started
 * with clear-top and single-top flags, the splash finishes, and its progress dialog ends at 100
 * and is dismissed. It also checks the code saved in LanguageSettings: a saved code overrides the
 * locale, and both a language outside the list and a process id of 0 end with "en".
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The splash installs a language module through Play Core's local testing and hands off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class LJSplashScreenHandOffTest {

    @Before
    public void installStandIns() throws Exception {
        // Sends the app's log lines to standard output.
        ShadowLog.stream = System.out;
        LocalTestingDevice.install();
    }

    @Test
    public void japaneseDeviceInstallsAppJpAndStartsTheNativeActivity() throws Exception {
        LJSplashScreenLanguageSelection splash = handOff();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(LJNativeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        assertTrue(splash.isFinishing());
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertEquals(100, ((LJSplashScreenProgressDialog) progress).getProgress());
        assertFalse(progress.isShowing());
        // A "ja" device is saved as code "jp".
        assertEquals("jp", savedCode());
    }

    @Test
    public void savedCodeWinsOverTheDeviceLanguage() throws Exception {
        // commit writes synchronously, so the code is stored before the splash is built.
        prefs().edit().putString("LanguageCode", "de").commit();
        handOff();
        assertEquals("de", savedCode());
    }

    @Test
    @Config(qualifiers = "sv")
    public void languageOutsideTheListInstallsEnglish() throws Exception {
        handOff();
        assertEquals("en", savedCode());
    }

    @Test
    public void libraryNotMappedFallsBackToEnglish() throws Exception {
        // Replaces the real pid that install() set, which the mapping check reads. With 0, the
        // test expects English.
        ShadowProcess.setPid(0);
        handOff();
        assertEquals("en", savedCode());
    }

    private static LJSplashScreenLanguageSelection handOff() throws Exception {
        LJSplashScreenLanguageSelection splash = Robolectric.buildActivity(LJSplashScreenLanguageSelection.class).setup().get();
        // The install runs off the main thread, so this polls until a start intent is queued. peek
        // leaves the intent in place for getNextStartedActivity.
        LocalTestingDevice.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LanguageSettings", Context.MODE_PRIVATE);
    }

    private static String savedCode() {
        return prefs().getString("LanguageCode", "");
    }
}
