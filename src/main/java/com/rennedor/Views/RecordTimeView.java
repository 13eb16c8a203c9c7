/*
 * A recording indicator made of a dot and a time label, inflated from record_time_view by the
 * two-argument constructor. The caller pushes the elapsed-time text and flips the dot on each
 * tick, which makes it blink.
 */
package com.rennedor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennedor.R;

public class RecordTimeView extends FrameLayout {
    private View dotView;
    private TextView timeView;


    public RecordTimeView(Context context) {
        super(context);
    }

    public RecordTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.record_time_view, this);
        dotView = findViewById(R.id.record_time_view_dot);
        timeView = findViewById(R.id.record_time_view_time);
    }

    public RecordTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setTimeViewText(String text) {
        timeView.setText(text);
    }

    /**
     * Switches between VISIBLE and INVISIBLE. INVISIBLE keeps the dot's space, so the time label
     * does not shift while blinking. A dot set to GONE elsewhere becomes VISIBLE here.
     */
    public void setDotViewVisibility() {
        if (dotView.getVisibility() == View.VISIBLE) {
            dotView.setVisibility(View.INVISIBLE);
        } else {
            dotView.setVisibility(View.VISIBLE);
        }
    }
}
