package com.midadex.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

/**
 * What a device installed with Play Core's local testing has (the Play Store's stand-in): the
 * build's splits in local_testing, local_testing_dir in the app's meta-data and the splits'
 * certificate; the process id that the maps check reads; and a clock that waits (PacedClock).
 */
final class LocalTestingDevice {

    static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File localTesting = new File(app.getExternalFilesDir(null), "local_testing");
        localTesting.mkdirs();
        for (File split : new File("target/splits").listFiles((dir, name) -> name.endsWith(".apk"))) {
            Files.copy(split.toPath(), new File(localTesting, split.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("local_testing_dir", "local_testing");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/splits/key.p12")) {
            keyStore.load(in, "android".toCharArray());
        }
        info.signatures = new Signature[] {new Signature(keyStore.getCertificate("split").getEncoded())};
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Play Core's fake installer paces its steps with SystemClock.sleep on its own thread. A device
     * waits there, but Robolectric's clock only moves on, so INSTALLED could come before the main
     * thread has the session id from startInstall. Set in robolectric.properties.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class PacedClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ShadowPausedSystemClock.sleep(millis);
        }
    }
}
