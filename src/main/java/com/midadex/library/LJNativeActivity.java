package com.midadex.library;

import android.app.NativeActivity;

/**
 * Runs the native program of the language module that the splash loaded. That program is a host
 * outside this source.
 */
public class LJNativeActivity extends NativeActivity {
}
