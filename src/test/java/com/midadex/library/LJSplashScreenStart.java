/*
 * Launches the activity that the package resolves for MAIN/LAUNCHER on a device prepared by
 * LocalTestingDevice, and waits until it starts another activity. It then prints each dialog
 * shown, with whether it is still showing, and the class it started. Log lines go to standard
 * output, and the only check is the one inside idleUntil.
 */
package com.midadex.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): launches the manifest's launcher activity on a device installed with
 * Play Core's local testing and prints the app's log. -Dlanguage=ja sets the device's language.
 */
@RunWith(RobolectricTestRunner.class)
public class LJSplashScreenStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        LocalTestingDevice.install();
        // The value becomes the resource qualifiers before the activity is built; without it the
        // default configuration stays.
        if (System.getProperty("language") != null) RuntimeEnvironment.setQualifiers(System.getProperty("language"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; get(0) throws if the manifest has no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        System.out.println("Launching " + info.activityInfo.name);
        Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The launcher intent is aimed at that class and delivered to it, as a home-screen launch
        // would be.
        Activity splash = Robolectric.buildActivity(activity, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // idleUntil fails the run if nothing has started when its poll limit runs out.
        LocalTestingDevice.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : " dismissed"));
        }
        Intent started = shadowOf(splash).getNextStartedActivity();
        System.out.println("Started " + started.getComponent().getClassName());
    }
}
