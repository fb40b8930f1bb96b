/*
 * Builds a horizontal numeric spinner from a minus image, a centered EditText and a plus image,
 * and reports edits to native code. Button presses read the text, move it by fStep within fMin and
 * fMax, and write it back formatted. Every text change passes through textWatcher, which calls
 * nativeOnValueChanged once handleOnValueChanged has stored a nonzero window handle and command.
 * The watcher and both buttons share the bIgnoreTextChange flag, which skips that call for nested
 * or button-made changes. Layout changes are forwarded to nativeOnLayout, and a static helper sets
 * display formatting on a standard NumberPicker.
 */
package com.midadex.library;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.midadex.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class LJHorizontalNumberPicker extends LinearLayout {

    private Context ctx;
    private EditText edit = null;
    private ImageView minus = null, plus = null;
    /**
     * These defaults hold until the setters run: a range of 0.002 to 3600 with a 0.1 step. The int
     * setters store whole-number floats, which makes the step test below treat the step as an
     * integer.
     */
    private float fMin = 0.002f,fMax = 3600.0f,fStep = .1f;
    private long pWindow = 0L;
    private int iChangeCommand = 0;
    private boolean bIgnoreTextChange = false;
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        
        }
        
        @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (bIgnoreTextChange) return;
            // Set before the native call so that text changes it makes while handling this one
            // return at the check above instead of re-entering.
            bIgnoreTextChange = true;
            try {
                // A whole-number step gives 0 here: 5 % 1 is 0, so true, while 0.1 % 1 is 0.1, so
                // false.
                boolean bIntegerStep = (fStep % 1) == 0;
                // The caret position is saved and restored around the native call. If the text is
                // now shorter than that position, setSelection throws and the exception is logged
                // below.
                int iSelectionEnd = edit.getSelectionEnd();
                if (pWindow != 0 && iChangeCommand != 0) nativeOnValueChanged(pWindow,iChangeCommand,bIntegerStep);
                edit.setSelection(iSelectionEnd);
            }
            catch (Exception e) {
                Log.d("NCH",LJDebug.GetMethodName() + " Unexpected exception. Thread will be terminated. ",e);
            }
            // Cleared after the try block so that a caught exception does not leave later changes
            // unreported.
            bIgnoreTextChange = false;
        }
        
        @Override public void afterTextChanged(Editable editable) {
        
        }
    };
    
    public LJHorizontalNumberPicker(Context context, boolean bDarkTheme) {
        super(context);
        ctx = context;
        init(bDarkTheme);
    }
    
    public LJHorizontalNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init(false);
    }
    
    /**
     * Both values must be nonzero for the watcher to notify native code.
     */
    public void handleOnValueChanged(long _pWindow,int iCommand) { pWindow = _pWindow; iChangeCommand = iCommand; }
    
    public void setMinValue(float _fMin) { fMin = _fMin; }
    
    public void setMaxValue(float _fMax) { fMax = _fMax; }
    
    public void setMinValue(int _iMin) { fMin = _iMin; }
    
    public void setMaxValue(int _iMax) { fMax = _iMax; }
    
    public void setStep(float _fStep) { fStep = _fStep; }
    
    public void setStep(int _iStep) { fStep = _iStep; }
    
    public int getValue() {
        int iValue;
        String szValue = edit.getText().toString();
        // Empty text gives 0. Otherwise the text is parsed as a float and truncated toward zero,
        // so "2.9" gives 2 and "-2.9" gives -2, while a lone sign makes parseFloat throw.
        if (szValue.isEmpty()) iValue = 0;
        else iValue = (int)(Float.parseFloat(szValue));
        return iValue;
    }
    
    public void setValue(int iValue) {
        String szValue = String.valueOf(iValue);
        // setText runs the text watcher, so a programmatic set is reported to native code just
        // like typing.
        edit.setText(szValue);
    }
    
    public void setValueFloat(float fValue) {
        String szValue = String.valueOf(fValue);
        edit.setText(szValue);
    }
    
    public float getValueFloat() {
        float fValue;
        String szValue = edit.getText().toString();
        if (szValue.isEmpty()) fValue = 0;
        else fValue = Float.parseFloat(szValue);
        return fValue;
    }
    
    /**
     * The cast truncates, so the default 0.002 minimum reads as 0.
     */
    public int getMinValue() { return (int)fMin;}
    
    public int getMaxValue() { return (int)fMax;}
    
    public float getMinValueFloat() { return fMin; }
    
    public float getMaxValueFloat() { return fMax; }
    
    public void setText(CharSequence c) { edit.setText(c);}
    
    public CharSequence getText() { return edit.getText();}
    
    public void init(boolean bDarkTheme) {
        //Minus Button
        minus = new ImageView(ctx);
        minus.setImageResource(bDarkTheme ? R.drawable.minuswhite : R.drawable.minusblack);
        minus.setOnTouchListener(new LJRepeatListener(500, 100, new OnClickListener() {
            @Override public void onClick(View view) {
                boolean bIntegerStep = (fStep % 1) == 0;
                float fValue;
                String szInput = edit.getText().toString();
                // Empty text, or a sign typed alone (the signed input type allows one), starts
                // from fMin.
                if (szInput.matches("[-+]?")) fValue = fMin;
                else fValue = Float.parseFloat(szInput);
                // At fMin the value is kept but the text is still rewritten in the step's format.
                // Below fMin nothing changes, and a step stops at fMin.
                if (fValue >= fMin) {
                    // Example: with fMin 0.002, step 0.1 and value 0.05, this gives max(-0.05,
                    // 0.002), which is 0.002.
                    if (fValue > fMin) fValue = Math.max(fValue - fStep, fMin);
                    // "#.###" with US symbols writes a dot and up to three fraction digits without
                    // trailing zeros, so 1.50 becomes "1.5" and 2.0 becomes "2". An integer step
                    // instead truncates the value to an int.
                    szInput = bIntegerStep ? String.valueOf((int)fValue) : new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US)).format(fValue);
                    // While the button is pressed, the flag makes the watcher skip the native call
                    // for this write; otherwise the change is reported.
                    if (view.isPressed()) bIgnoreTextChange = true;
                    edit.setText(szInput);
                    bIgnoreTextChange = false;
                }
            }
        }));
        addView(minus);
    
        //Edit / Display
        edit = new EditText(ctx);
        // Set before the watcher is added, so this initial text is not reported.
        edit.setText("00");
        edit.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        edit.setGravity(Gravity.CENTER);
        edit.addTextChangedListener(textWatcher);
        addView(edit);
    
        //Plus Button
        plus = new ImageView(ctx);
        plus.setImageResource(bDarkTheme ? R.drawable.pluswhite : R.drawable.plusblack);
        plus.setOnTouchListener(new LJRepeatListener(500, 100, new OnClickListener() {
            @Override public void onClick(View view) {
                boolean bIntegerStep = (fStep % 1) == 0;
                float fValue;
                String szInput = edit.getText().toString();
                if (szInput.matches("[-+]?")) fValue = fMin;
                else fValue = Float.parseFloat(szInput);
                // Only a value below fMax is increased, and a step stops at fMax. Empty text or a
                // sign alone starts from fMin.
                if (fValue < fMax) {
                    // Example: with fMax 3600, step 0.1 and value 3599.95, this gives min(3600.05,
                    // 3600), which is 3600.
                    fValue = Math.min(fValue + fStep, fMax);
                    szInput = bIntegerStep ? String.valueOf((int)fValue) : new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US)).format(fValue);
                    if (view.isPressed()) bIgnoreTextChange = true;
                    edit.setText(szInput);
                    bIgnoreTextChange = false;
                }
            }
        }));
        addView(plus);
    
        //Edit
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Stops the full-screen extracted editor from appearing in landscape.
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
    
    @Override public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is taken before the input method sees it and sent to the hosting activity, so ctx
        // must be an Activity or the cast throws. Returning true consumes the key.
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
            ((Activity)ctx).onBackPressed();
            return true;
        }
        else return super.dispatchKeyEventPreIme(event);
    }
    
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Called after super.onLayout so the children are already placed when native code is told
        // the bounds.
        nativeOnLayout(changed, l, t, r, b);
    }
    
    public native boolean nativeOnValueChanged(long pWindow, int iCommand,boolean bIntegerStep);
    
    public native void nativeOnLayout(boolean changed, int l, int t, int r, int b);
    
    public void setThemeImage(boolean bDarkTheme) {
        minus.setImageResource(bDarkTheme ? R.drawable.minuswhite : R.drawable.minusblack);
        plus.setImageResource(bDarkTheme ? R.drawable.pluswhite : R.drawable.plusblack);
    }
    
    /**
     * Makes a NumberPicker show values instead of indices. Example: with fMinValue -1, fStep 0.5
     * and iDecimalPlaces 1, index 3 shows -1 + 3 * 0.5, formatted as "0.5".
     */
    public static void setNumberPickerFormatter(NumberPicker numberPicker,final float fMinValue, final float fStep, final int iDecimalPlaces) {
        //For a negative minimum or a non-unit step, display each index as
        //fMinValue + index * fStep and block focus on the picker's children
        if (fMinValue < 0 || fStep != 1) {
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setFormatter(new NumberPicker.Formatter() {
              
              @Override public String format(int value) {
                  DecimalFormat decimalFormat = new DecimalFormat();
                  decimalFormat.setMinimumFractionDigits(iDecimalPlaces);
                  // Setting the maximum after the minimum caps the digits at 3, because
                  // DecimalFormat lowers a larger iDecimalPlaces to 3. The default locale's
                  // separators are used.
                  decimalFormat.setMaximumFractionDigits(3);
                  return decimalFormat.format(fMinValue + (value * fStep));
              }
            });
        }
        else {
            // Otherwise indices show as plain integers and the picker's text field may take focus.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BEFORE_DESCENDANTS);
            numberPicker.setFormatter(null);
        }
    
        //Remove filter
        View nChild = numberPicker.getChildAt(0);
        // Only a first child that is an EditText is changed, and the empty array removes every
        // input filter set on it.
        if (nChild instanceof EditText) ((EditText)nChild).setFilters(new InputFilter[0]);
    }
}
