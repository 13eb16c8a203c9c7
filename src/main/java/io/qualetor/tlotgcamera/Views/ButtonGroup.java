/*
 * A three-segment selector (gallery, photo, video) that restyles the segments on a tap so only the
 * chosen one has the rounded drawable and black text, then reports that segment's index to a
 * registered callback. The starting selection comes from the shared "mediaType" device-info entry
 * and does not fire the callback.
 */
package io.qualetor.tlotgcamera.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.qualetor.app.smartCamera.R;
import io.qualetor.tlotgcamera.utils.TLUtils;

public class ButtonGroup extends FrameLayout implements View.OnClickListener {

	private static final String TAG = "ButtonGroup";

	private TextView mGalleryTextView;
	private TextView mPhotoTextView;
	private TextView mVideoTextView;
	private Context mContext;

	/**
	 * Set by setButtonGroupClickCallBack, and needed before the first tap because onClick calls it
	 * without a null check.
	 */
	private ButtonClickCallBack callBack;

	public interface ButtonClickCallBack {
		public void clickButtonWithIndex(int index);
	}

	public ButtonGroup(Context context) {
		super(context);
	}

	public ButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor inflates the layout and binds the three TextViews; the other two
		// constructors leave them null.
		LayoutInflater.from(context).inflate(R.layout.button_group, this);
		mGalleryTextView = findViewById(R.id.button_group_gallery);
		mPhotoTextView = findViewById(R.id.button_group_photo);
		mVideoTextView = findViewById(R.id.button_group_video);

		mGalleryTextView.setOnClickListener(this);
		mVideoTextView.setOnClickListener(this);
		mPhotoTextView.setOnClickListener(this);

		// equals(1) compares against a boxed Integer, so only a stored Integer 1 selects photo;
		// anything else, such as a Long 1 or the string "1", selects video.
		if (TLUtils.getInstance().deviceInfo.get("mediaType").equals(1)) {
			photoClick();
		}
		else {
			videoClick();
		}
	}

	public ButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_group_gallery) {
			/* 被点击背景色变成白色，字体变为黑色, 而photo和video变为黑色背景 */
			galleryClick();
			// Indices are fixed per segment: 0 gallery, 1 photo, 2 video.
			callBack.clickButtonWithIndex(0);
		}
		else if (id == R.id.button_group_photo) {
			photoClick();
			callBack.clickButtonWithIndex(1);
		}
		else if (id == R.id.button_group_video) {
			videoClick();
			callBack.clickButtonWithIndex(2);
		}
	}

	public void galleryClick() {
		mGalleryTextView.setTextColor(Color.BLACK);
		mPhotoTextView.setTextColor(Color.WHITE);
		mVideoTextView.setTextColor(Color.WHITE);
		// All three style methods follow one pattern: the selected view gets the drawable, and the
		// others get a black ColorDrawable whose alpha is then set to 0, leaving them transparent.
		// setAlpha must follow setBackgroundColor because it acts on the drawable that call
		// installs.
		mGalleryTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
		mPhotoTextView.setBackgroundColor(Color.BLACK);
		mVideoTextView.setBackgroundColor(Color.BLACK);
		mPhotoTextView.getBackground().setAlpha(0);
		mVideoTextView.getBackground().setAlpha(0);
	}

	public void photoClick() {
		mPhotoTextView.setTextColor(Color.BLACK);
		mGalleryTextView.setTextColor(Color.WHITE);
		mVideoTextView.setTextColor(Color.WHITE);
		mPhotoTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
		mGalleryTextView.setBackgroundColor(Color.BLACK);
		mVideoTextView.setBackgroundColor(Color.BLACK);
		mGalleryTextView.getBackground().setAlpha(0);
		mVideoTextView.getBackground().setAlpha(0);
	}

	public void videoClick() {
		mVideoTextView.setTextColor(Color.BLACK);
		mGalleryTextView.setTextColor(Color.WHITE);
		mPhotoTextView.setTextColor(Color.WHITE);
		mVideoTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
		mGalleryTextView.setBackgroundColor(Color.BLACK);
		mPhotoTextView.setBackgroundColor(Color.BLACK);
		mGalleryTextView.getBackground().setAlpha(0);
		mPhotoTextView.getBackground().setAlpha(0);
	}

	public void setButtonGroupClickCallBack(ButtonClickCallBack callBack) {
		this.callBack = callBack;
	}
}
