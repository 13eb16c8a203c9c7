/*
 * A recording indicator made of a text that shows an elapsed time, passed in already formatted by
 * the caller, and a dot the caller blinks.
 */
package io.qualetor.tlotgcamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.qualetor.app.smartCamera.R;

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

	public void setTimeViewText(String time) {
		timeView.setText(time);
	}

	/**
	 * Toggles instead of setting, so one call per tick makes the dot blink; INVISIBLE keeps the
	 * dot's space, so the time text does not shift.
	 */
	public void setDotViewVisibility() {
		if (dotView.getVisibility() == View.VISIBLE) {
			dotView.setVisibility(View.INVISIBLE);
		}
		else {
			dotView.setVisibility(View.VISIBLE);
		}
	}
}
