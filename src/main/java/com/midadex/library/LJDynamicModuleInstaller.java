/*
 * Requests on-demand installation of a language pack through the Play split-install API, asking
 * for a module named from the given code plus the matching locale. Callers set the state, success
 * and failure listeners first, because startModuleInstallationProcess reads those fields when it
 * runs. The state listener stays registered with the manager until unregisterStateUpdateListener
 * is called.
 */
package com.midadex.library;

import android.content.Context;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Locale;
import java.util.Set;

public class LJDynamicModuleInstaller {
    
    SplitInstallManager     splitInstallManager;
    SplitInstallStateUpdatedListener updateListener;
    OnSuccessListener onSuccessListener;
    OnFailureListener onFailureListener;
    
    public LJDynamicModuleInstaller(Context context) {
        splitInstallManager = SplitInstallManagerFactory.create(context);
    }
    
    public Set<String> getInstalledModules(){
        return splitInstallManager.getInstalledModules();
    }
    
    public void setOnStateUpdateListener(SplitInstallStateUpdatedListener _stateListener) { updateListener = _stateListener; }
    
    public void setOnSuccessListener(OnSuccessListener _onSuccessListener) { onSuccessListener = _onSuccessListener; }
    
    public void setOnFailureListener(OnFailureListener _onFailureListener) { onFailureListener = _onFailureListener; }
    
    /**
     * Unregisters whatever listener the field holds now, so replacing it after a start leaves the
     * earlier one registered.
     */
    public void unregisterStateUpdateListener() { splitInstallManager.unregisterListener(updateListener); }
    
    public void startModuleInstallationProcess(String szLanguageCode) {
        String szLanguageCodeAdjusted = szLanguageCode;
        /* handle anomalies where dynamic language setup differs from our internal codes */
        if (szLanguageCode.equals("jp")) szLanguageCodeAdjusted = "ja";
        // Only the locale tag is adjusted and the module name keeps the raw code, so "jp" requests
        // module "app_jp" with language "ja", and "cn" requests "app_cn" with "zh".
        if (szLanguageCode.equals("cn")) szLanguageCodeAdjusted = "zh";
        
        SplitInstallRequest     request =
                SplitInstallRequest.newBuilder()
                    .addModule("app_" + szLanguageCode)
                    .addLanguage(Locale.forLanguageTag(szLanguageCodeAdjusted))
                    .build();
    
        // The state listener is registered before startInstall so it is attached when the request
        // begins, and each call registers the current field again.
        splitInstallManager.registerListener(updateListener);
        splitInstallManager.startInstall(request)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }
}
