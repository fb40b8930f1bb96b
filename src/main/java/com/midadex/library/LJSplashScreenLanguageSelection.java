/*
 * Chooses a UI language, installs the matching on-demand module through Play Core, then loads that
 * module's native library and hands off to LJNativeActivity. A language code saved in
 * SharedPreferences wins; otherwise the system locale is used, with "ja" and "zh" renamed to "jp"
 * and "cn", and any code outside R.array.arrLanguageCodes falls back to "en".
 * ProcessModuleInstallation wires listeners onto an LJDynamicModuleInstaller and drives a progress
 * dialog. The success listener stores the session id that the state listener then filters on.
 * Failures offer one Retry dialog, then switch to a timed notice before installing English.
 */
package com.midadex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallHelper;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.midadex.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * Splash activity whose fields are shared between the installer callbacks created anew on every
 * ProcessModuleInstallation call.
 */
public class LJSplashScreenLanguageSelection extends Activity
{
    /**
     * Id of the current install session, written by the success listener; state updates with any
     * other id are ignored.
     */
    int iSessionId = 0;
    /**
     * Defaults to true and is overwritten from activity meta-data in onCreate; passed to both
     * dialog constructors.
     */
    boolean bDarkTheme = true;
    /**
     * Becomes true once Retry is pressed and is never cleared, so every later failure takes the
     * timed fallback path instead of the alert.
     */
    boolean bRetry = false;
    /**
     * Counts countdown ticks for the fallback dialog; each countdown starts it from 0.
     */
    int iProgressBarStatus = 0;
    /**
     * Fallback code used when a language is unsupported, its install fails, or its native library
     * cannot be loaded.
     */
    private static final String EN_BUILD = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flag is set before any dialog is shown so the splash covers the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Checking dark theme from Activity meta data.
        try {
            Log.d("NCH", "LJSplashScreenLanguageSelection Checking dark theme.");
            // Reads this activity's manifest meta-data. If the bundle exists but lacks the key,
            // Bundle.getBoolean returns false, so dark theme is turned off; if the lookup throws,
            // the default true stays.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle != null) {
                Log.d("NCH", "LJSplashScreenLanguageSelection Getting dark theme flag.");
                bDarkTheme = bundle.getBoolean("languagePickerDarkTheme");
            }
        }
        catch (PackageManager.NameNotFoundException e) { }

        String strLang;
        // An empty string is GetLanguageCode's "nothing saved" value, so only a first launch, or
        // one with no saved choice, detects the language.
        if(GetLanguageCode().equals("")) {
            //Automatically get the system language
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the first locale of the list is the user's top preference; older
                // releases expose a single locale field.
                strLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                strLang = getResources().getConfiguration().locale.getLanguage();
            }

            //If selected language is Japanese, set language-code to "jp".
            if (strLang.equals("ja")) {
                strLang = "jp";
            }
            //If selected language is Chinese, set language-code to "cn".
            else if (strLang.equals("zh")) {
                strLang = "cn";
            }

            Log.d("NCH", "LJSplashScreenLanguageSelection::onCreate Language Code auto-detected: " + strLang);
        }
        else {
            // A saved code is already in module form such as "jp", so it skips the renaming
            // applied to detected codes.
            strLang = GetLanguageCode();
            Log.d("NCH", "LJSplashScreenLanguageSelection::onCreate Language code retrieved in cache: " + strLang);
        }

        //Validate language code from resources and pre-app cache.
        String[] arrLanguageCode = this.getResources().getStringArray(R.array.arrLanguageCodes); //Supported Application Language Codes
        // The check uses the module-style code: a device in Japanese gives "ja", renamed "jp",
        // which must appear in arrLanguageCodes to be installed; "fr" absent from the array would
        // install "en".
        if(Arrays.asList(arrLanguageCode).contains(strLang)) {
            ProcessModuleInstallation(strLang);
        }
        else {
            ProcessModuleInstallation(LJSplashScreenLanguageSelection.EN_BUILD);
        }
    }

    //Downloads and install language pack or dynamic feature.
    private void ProcessModuleInstallation(final String szLanguageCode) {
        //Set localization to requested resources
        String strLang = szLanguageCode;
        // Reverses the renaming from onCreate, because Locale expects ISO codes: "jp" becomes "ja"
        // and "cn" becomes "zh".
        if (strLang.equals("jp")) {
            strLang = "ja";
        } else if (strLang.equals("cn")) {
            strLang = "zh";
        }
        Locale locale = new Locale(strLang);
        // Both the JVM default and the resource configuration are changed so that strings loaded
        // afterwards, including the dialog texts below, come from the chosen language.
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        //Initialize Progress Dialog
        final LJSplashScreenProgressDialog progressDialog = new LJSplashScreenProgressDialog(this, bDarkTheme);
        // Shown before installation starts; it is dismissed on failure or when the INSTALLED
        // status arrives.
        progressDialog.show();

        //Initialize Requester for the dynamic feature.
        final LJDynamicModuleInstaller moduleInstaller = new LJDynamicModuleInstaller(this);
        // Created up front so the timed fallback path inside the failure listener can reuse it.
        final LJFailInstallProgressDialog progressDialogFailInstall = new LJFailInstallProgressDialog(this, bDarkTheme);

        // The success result is the session id, which must be stored before state updates for that
        // session are accepted.
        moduleInstaller.setOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer iCurSessionId) {
                Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onSuccess Installer initialization succeeded.");
                iSessionId = iCurSessionId;
            }
        });

        moduleInstaller.setOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onFailure Exception: " + e.getMessage());
                // This attempt is over: its state listener must not hear the next attempt's
                // session.
                moduleInstaller.unregisterStateUpdateListener();
                // Progress is zeroed before dismissing so the dialog does not keep a partial
                // value.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                }

                //Format error message
                String strMessage = getResources().getString(R.string.L_SPLASHSCREEN_InstallationFailed);
                // Only a SplitInstallException carries an error code; NETWORK_ERROR selects the
                // internet-connection message and INSUFFICIENT_STORAGE the storage message, and
                // anything else keeps the generic failure text.
                if(e instanceof SplitInstallException) {
                    int iErrorCode = ((SplitInstallException)e).getErrorCode();
                    switch (iErrorCode) {
                        case SplitInstallErrorCode.NETWORK_ERROR:
                            strMessage = getResources().getString(R.string.L_SPLASHSCREEN_InstallationFailedInternetConnection);
                            break;
                        case SplitInstallErrorCode.INSUFFICIENT_STORAGE:
                            strMessage = getResources().getString(R.string.L_SPLASHSCREEN_InstallationFailedInsufficientStorage);
                            break;
                    }
                }

                //Dialog is displayed only the first time. If retry fails,
                //program will continue to English and tiny dialog will appear for 3 seconds.
                if(!bRetry)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(progressDialog.getContext());
                    builder.setTitle(R.string.L_SPLASHSCREEN_InstallationFailedAlertTitle);
                    builder.setMessage(strMessage);

                    builder.setNeutralButton(R.string.L_SIPTEST_Retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d("NCH", "Clicked Retry");
                            bRetry = true;
                            // Re-entering ProcessModuleInstallation builds a fresh progress
                            // dialog, installer and listeners for the same language; bRetry is set
                            // first so a second failure lands in the timed branch.
                            ProcessModuleInstallation(szLanguageCode);
                        }});

                    //Installation failed, use English version
                    builder.setPositiveButton(R.string.L_SPLASHSCREEN_UseEnglishVer, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Chooses English without setting bRetry, so an English failure would
                            // show this alert again.
                            ProcessModuleInstallation(LJSplashScreenLanguageSelection.EN_BUILD);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Not cancelable, so the user must pick Retry or English; back or an outside
                    // tap cannot leave the splash stuck.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
                else
                {
                    progressDialogFailInstall.show();
                    iProgressBarStatus = 0;
                    // Runs for 3000 ms with a tick every 1000 ms. Each tick adds one step of 33:
                    // counter 1 gives 1*100/3 = 33, counter 2 gives 66, and onFinish forces 100.
                    CountDownTimer countDown = new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            iProgressBarStatus++;
                            progressDialogFailInstall.setProgress(iProgressBarStatus * 100 / 3);
                        }

                        public void onFinish() {
                            iProgressBarStatus++;
                            if (progressDialogFailInstall != null && progressDialogFailInstall.isShowing()) {
                                progressDialogFailInstall.setProgress(100);
                                progressDialogFailInstall.dismiss();
                            }

                            // bRetry stays true, so if English also fails, this timed path repeats
                            // rather than showing the alert.
                            ProcessModuleInstallation(LJSplashScreenLanguageSelection.EN_BUILD);
                        }
                    }.start();
                }
            }
        });

        moduleInstaller.setOnStateUpdateListener(new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(SplitInstallSessionState state) {
                int iStatus = state.status();

                // Failed or canceled sessions change no progress here; reporting those states is
                // left to the failure listener.
                if (iStatus == SplitInstallSessionStatus.FAILED ||
                        iStatus == SplitInstallSessionStatus.CANCELED) {
                    return;
                }

                // Drops updates from other sessions and any that arrive while iSessionId still
                // holds 0 or an earlier session's id.
                if (state.sessionId() != iSessionId) {
                    return;
                }

                int downloadProgress;
                switch (iStatus)
                {
                    case SplitInstallSessionStatus.DOWNLOADING:
                        // Guards the division below when the total is not yet known.
                        if (state.totalBytesToDownload() == 0) {
                            progressDialog.setProgress(0);
                        } else {
                            // Downloading fills only the first half of the bar: 30 MB of 60 MB
                            // gives 30*50/60 = 25 percent.
                            downloadProgress = (int)((state.bytesDownloaded()*50) / state.totalBytesToDownload());
                            progressDialog.setProgress(downloadProgress);
                            Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate Downloading Module: " + downloadProgress + "%");
                        }
                        break;
                    // Fixed milestones follow the download half: 50 when downloaded, 75 while
                    // installing, 100 when installed.
                    case SplitInstallSessionStatus.DOWNLOADED:
                        progressDialog.setProgress(50);
                        Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " module was downloaded.");
                        break;
                    case SplitInstallSessionStatus.INSTALLING:
                        progressDialog.setProgress(75);
                        Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " module was installing.");
                        break;
                    case SplitInstallSessionStatus.INSTALLED:
                    {
                        progressDialog.setProgress(100);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The session is over: a later install, such as the English fallback, must
                        // not reach this listener.
                        moduleInstaller.unregisterStateUpdateListener();

                        //Verify if requested language module app_XX was installed.
                        Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " module was installed.");
                        // The session reporting INSTALLED is not taken alone; the module's name
                        // must also appear among the installed modules.
                        Set<String> modules = moduleInstaller.getInstalledModules();
                        if(modules.size() > 0) {
                            Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate Installed Modules: " + Arrays.deepToString(modules.toArray()));
                        }
                        // Modules are named "app_" plus the code, for example "app_jp". If it is
                        // missing, the method returns with the progress dialog already dismissed
                        // and no activity started.
                        if(!modules.contains("app_" + szLanguageCode)) {
                            Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " wasn't installed unable to proceed.");
                            return;
                        }

                        // Only this path leaves the splash, saving the code and launching the
                        // native activity.
                        StartMainActivity(szLanguageCode);
                    }
                }
            }
        });

        moduleInstaller.startModuleInstallationProcess(szLanguageCode);
    }

    // *********************************************************************************************
    // * Function: isLibraryInstalled
    // * Returns: Checks if the Library specified is installed.
    // *
    // * @Param: (String)szLibraryName - Name of the library
    // *********************************************************************************************
    private boolean isLibraryInstalled(String szLibraryName)
    {
        // The per-process maps file lists every file mapped into this process, one per line, with
        // the path at the end of each line.
        String szMapFile = "/proc/" + Process.myPid() + "/maps";
        //Read through the mapfile and check for the library
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(szMapFile)))
        {
            String szLine = bufferedReader.readLine();
            while(szLine != null)
            {
                // Matches a line whose path ends in the library file name, for example
                // "native-activity-jp.so", proving it is mapped into the process.
                if(szLine.endsWith(szLibraryName + ".so"))
                    return true;
                szLine = bufferedReader.readLine();
            }
        }
        //File doesnt exist.
        catch (FileNotFoundException e) {
            Log.d("NCH", "LJSplashScreenLanguageSelection::isLibraryInstalled Map file not found.");
        }
        //An error occurred reading the map file.
        catch (IOException e) {
            Log.d("NCH", "LJSplashScreenLanguageSelection::isLibraryInstalled Can't read the map file.");
        }
        return false;
    }

    //Loads the native library and starts the native activity
    private void StartMainActivity(String szLanguageCode) {
        //Save language code to SharedPreferences cache.
        SaveLanguageCode(szLanguageCode);

        // Records a failed load so the English fallback below runs even though the exception was
        // caught.
        boolean bLoadError = false;
        try
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection::StartMainActivity Loading native-activity-" + szLanguageCode + ".so library.");
            // Loads "native-activity-" plus the code from the installed split, e.g.
            // native-activity-jp for "jp".
            SplitInstallHelper.loadLibrary(getApplicationContext(), "native-activity-" + szLanguageCode);
        } catch(UnsatisfiedLinkError ex) {
            bLoadError = true;
            Log.d("NCH", "LJSplashScreenLanguageSelection::StartMainActivity Can't load the library properly.");
        }

        //Check if the dynamic library is successfully installed, otherwise fall back to English.
        if(bLoadError || !isLibraryInstalled("native-activity-" + szLanguageCode))
        {
            try {
                SplitInstallHelper.loadLibrary(getApplicationContext(), "native-activity-en");
            } catch(UnsatisfiedLinkError ex) {
                // The English module was never installed: install it, which comes back here with
                // "en". English's own library failing still throws, as a new install can't help.
                if (szLanguageCode.equals(LJSplashScreenLanguageSelection.EN_BUILD)) throw ex;
                ProcessModuleInstallation(LJSplashScreenLanguageSelection.EN_BUILD);
                return;
            }
            // Replaces the cached choice with "en" so the next launch starts with English rather
            // than the language that failed here.
            SaveLanguageCode(LJSplashScreenLanguageSelection.EN_BUILD);
        }
        //Start native activity.
        Intent intent = new Intent(getIntent());
        intent.setClass(getApplicationContext(), LJNativeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back does not return to it.
        finish();
    }

    //Save the Language Code
    private void SaveLanguageCode(String szLanguageCode)
    {
        // Same preferences file and key as GetLanguageCode, which together form the language
        // cache.
        SharedPreferences sharedPreferences = getSharedPreferences("LanguageSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LanguageCode", szLanguageCode);
        // commit writes synchronously, so the code is stored before the native activity is
        // started.
        editor.commit();
    }

    //Get the Language Code in cache
    private String GetLanguageCode()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("LanguageSettings", MODE_PRIVATE);
        // The empty default is what onCreate tests for to decide whether to detect the system
        // language.
        return sharedPreferences.getString("LanguageCode", "");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Lets this activity see code and resources of splits installed while the app is running,
        // which the module loading above relies on without a restart.
        SplitCompat.install(this);
    }
}
