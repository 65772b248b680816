/*
 * Static UI helpers: toggling fake bold on a TextView, setting an EditText hint with its own text
 * size, and hiding the soft keyboard for the focused view.
 */
package com.fw.gps.iottracking2.util;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ToolAll {

    public static void setTextBold(TextView textView, boolean bold) {
        // Fake bold changes the Paint, not the typeface, so invalidate() is needed to redraw with
        // it.
        textView.getPaint().setFakeBoldText(bold);
        textView.invalidate();
    }

    public static void setHintTextSize(EditText editText, String hint, int sp) {
        SpannableString text = new SpannableString(hint);
        // With true as the second argument, the size counts in dp and is scaled by screen density.
        // The span covers the whole hint.
        text.setSpan(new AbsoluteSizeSpan(sp, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(text);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to close the keyboard for, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
