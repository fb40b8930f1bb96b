/*
 * Tests LJHorizontalNumberPicker through NativeSide, a subclass that records each
 * nativeOnValueChanged and nativeOnLayout call before passing it on. The "native-activity-en"
 * library is loaded through SplitInstallHelper before each test. Children 0, 1 and 2 are used as
 * minus, the EditText and plus. The tests cover bounded stepping, repeat timing while plus is
 * held, theme images and which changes reach nativeOnValueChanged. They also cover the back key
 * and the static formatter for a framework NumberPicker.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.google.android.play.core.splitinstall.SplitInstallHelper;
import com.midadex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The picker and the formatter as the native program uses them, with the stand-in library loaded. */
@RunWith(RobolectricTestRunner.class)
public class LJHorizontalNumberPickerTest {

    private Activity activity;
    /**
     * JUnit makes a new instance of this class for each test method, so each test starts with an
     * empty list.
     */
    private final List<String> nativeCalls = new ArrayList<>();

    /** The picker as the native program creates it; the calls it receives are recorded. */
    private class NativeSide extends LJHorizontalNumberPicker {
        /**
         * An inner class, so it reads the activity that loadTheNativeLibrary sets. With true, the
         * minus child starts with the minuswhite drawable, as asserted below.
         */
        NativeSide() { super(activity, true); }

        @Override public boolean nativeOnValueChanged(long pWindow, int iCommand, boolean bIntegerStep) {
            // The picker's text is recorded at the moment of the call, so the expected list in the
            // second test shows which value each notification saw.
            nativeCalls.add("value " + pWindow + " " + iCommand + " " + bIntegerStep + " " + getText());
            return super.nativeOnValueChanged(pWindow, iCommand, bIntegerStep);
        }

        @Override public void nativeOnLayout(boolean changed, int l, int t, int r, int b) {
            nativeCalls.add("layout " + r + " " + b);
            super.nativeOnLayout(changed, l, t, r, b);
        }
    }

    @Before
    public void loadTheNativeLibrary() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SplitInstallHelper.loadLibrary(activity, "native-activity-en");
    }

    @Test
    public void plusAndMinusStepWithinTheBounds() {
        LJHorizontalNumberPicker picker = new NativeSide();
        picker.setMinValue(0);
        picker.setMaxValue(2);
        picker.setStep(1);
        assertEquals(R.drawable.minuswhite, shadowOf(((ImageView) picker.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Two plus taps reach "2", and a third leaves it there at the maximum. Three minus taps
        // then stop at the minimum "0".
        tap(picker.getChildAt(2));
        tap(picker.getChildAt(2));
        assertEquals("2", picker.getText().toString());
        tap(picker.getChildAt(2));
        assertEquals("2", picker.getText().toString());
        tap(picker.getChildAt(0));
        tap(picker.getChildAt(0));
        tap(picker.getChildAt(0));
        assertEquals("0", picker.getText().toString());

        picker.setMinValue(0.5f);
        picker.setMaxValue(1f);
        picker.setStep(0.125f);
        // With empty text, one plus tap gives "0.625" (0.5 + 0.125). With "-", one minus tap gives
        // the minimum "0.5".
        picker.setText("");
        tap(picker.getChildAt(2));
        assertEquals("0.625", picker.getText().toString());
        assertEquals(0.625f, picker.getValueFloat(), 0f);
        picker.setText("-");
        tap(picker.getChildAt(0));
        assertEquals("0.5", picker.getText().toString());

        picker.setStep(10);
        picker.setMaxValue(100);
        picker.setText("");
        // Down clicks at once ("10"). Nothing changes through 499 ms, the first repeat comes at
        // 500 ms ("20"), and the next one 100 ms later ("30").
        press(picker.getChildAt(2), MotionEvent.ACTION_DOWN);
        assertEquals("10", picker.getText().toString());
        idleFor(499);
        assertEquals("10", picker.getText().toString());
        idleFor(1);
        assertEquals("20", picker.getText().toString());
        idleFor(100);
        assertEquals("30", picker.getText().toString());
        // After the up, a further 1000 ms adds no clicks, and getValue reports 30 as an int.
        press(picker.getChildAt(2), MotionEvent.ACTION_UP);
        idleFor(1000);
        assertEquals(30, picker.getValue());

        picker.setThemeImage(false);
        assertEquals(R.drawable.plusblack, shadowOf(((ImageView) picker.getChildAt(2)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nativeSideHearsTypedTextAndSingleTapsOnly() {
        LJHorizontalNumberPicker picker = new NativeSide();
        activity.setContentView(picker);
        EditText edit = (EditText) picker.getChildAt(1);
        picker.setStep(1);
        // Typing "5" before handleOnValueChanged is called adds no entry to the list.
        edit.setText("5");
        picker.handleOnValueChanged(42L, 7);
        edit.setText("6");
        tap(picker.getChildAt(2));
        // Held for 650 ms, the press moves the text 7, 8, 9, 10. The expected list below shows
        // that only its first click (8) reaches nativeOnValueChanged.
        press(picker.getChildAt(2), MotionEvent.ACTION_DOWN);
        idleFor(650);
        press(picker.getChildAt(2), MotionEvent.ACTION_UP);
        assertEquals("10", picker.getText().toString());
        // Runs whatever is still queued on the main looper before the recorded calls are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("value 42 7 true 6", "value 42 7 true 7", "value 42 7 true 8"),
                nativeCalls.stream().filter(call -> call.startsWith("value")).toList());
        // Right and bottom equal width and height, so the picker was laid out at origin 0,0.
        assertTrue(nativeCalls.contains("layout " + picker.getWidth() + " " + picker.getHeight()));

        edit.requestFocus();
        // A back key sent before the IME, while the EditText has focus, is expected to finish the
        // activity.
        activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formatterShowsMinPlusIndexTimesStep() {
        NumberPicker numberPicker = new NumberPicker(activity);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(10);
        EditText input = (EditText) numberPicker.getChildAt(0);
        // With index 3: -1 + 3 × 1 = 2 shows "2.0" (last argument 1), 2 + 3 × 0.25 shows "2.75"
        // (0), and 0 + 3 × 1 shows "3" (2). Each call rewrites the shown text without another
        // setValue.
        LJHorizontalNumberPicker.setNumberPickerFormatter(numberPicker, -1f, 1f, 1);
        numberPicker.setValue(3);
        assertEquals("2.0", input.getText().toString());
        LJHorizontalNumberPicker.setNumberPickerFormatter(numberPicker, 2f, 0.25f, 0);
        assertEquals("2.75", input.getText().toString());
        LJHorizontalNumberPicker.setNumberPickerFormatter(numberPicker, 0f, 1f, 2);
        assertEquals("3", input.getText().toString());
    }

    private static void tap(View view) {
        press(view, MotionEvent.ACTION_DOWN);
        press(view, MotionEvent.ACTION_UP);
    }

    private static void press(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void idleFor(long millis) {
        // Advances the paused main-looper clock and runs only the tasks due within that window,
        // which is what lets the repeat timing be checked to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
