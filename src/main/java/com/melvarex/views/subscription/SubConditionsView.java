/*
 * A text view whose setContentText sets the text and makes the view GONE when Utils.isEmptyString
 * reports it empty, so an empty conditions block takes no space.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvarex.utils.Utils;

/**
 * Conditions text under the offers; hidden when empty.
 */
public class SubConditionsView extends AppCompatTextView {

    public SubConditionsView(Context context) {
        super(context);
    }

    public SubConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentText(String contentText) {
        setText(contentText);
        // Visibility is reset on every call, so a later non-empty text shows the view again.
        setVisibility(Utils.isEmptyString(contentText) ? View.GONE : View.VISIBLE);
    }
}
