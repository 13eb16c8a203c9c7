/*
 * A three-way selector of gallery, photo and video text buttons. The two-argument constructor,
 * which is the one used when the view is inflated from XML, inflates button_group and routes the
 * three views' clicks to this object. It then pre-highlights photo or video from the mediaType
 * entry in MLUtils' device info. On a tap, onClick highlights the tapped button and reports index
 * 0, 1 or 2 to the callback registered through setButtonGroupClickCallBack.
 */
package com.rennedor.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennedor.R;
import com.rennedor.nativelibs.MLUtils;

public class ButtonGroup extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "ButtonGroup";

    public interface ButtonClickCallBack {
        void clickButtonWithIndex(int buttonIndex);
    }


    private TextView mGalleryTextView;
    private TextView mPhotoTextView;
    private TextView mVideoTextView;

    /**
     * Must be set before the first tap, because onClick calls it with no null check.
     */
    private ButtonClickCallBack callBack;

    private Context mContext;

    /**
     * Only the (Context, AttributeSet) constructor inflates the layout. After this constructor or
     * the three-argument one, the text-view fields stay null, and onClick and the highlight
     * methods need them.
     */
    public ButtonGroup(Context context) {
        super(context);
    }

    public ButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.button_group, this);
        mGalleryTextView = findViewById(R.id.button_group_gallery);
        mPhotoTextView = findViewById(R.id.button_group_photo);
        mVideoTextView = findViewById(R.id.button_group_video);
        mGalleryTextView.setOnClickListener(this);
        mVideoTextView.setOnClickListener(this);
        mPhotoTextView.setOnClickListener(this);


        // equals(1) autoboxes to Integer, so only an Integer 1 selects photo. Any other value,
        // including the string "1", selects video, and a missing entry throws
        // NullPointerException. This first highlight does not notify the callback, which cannot
        // have been set yet.
        if (MLUtils.getInstance().deviceInfo.get("mediaType").equals(1)) {
            this.photoClick();
        } else {
            this.videoClick();
        }
    }

    public ButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setButtonGroupClickCallBack(ButtonClickCallBack cb) {
        this.callBack = cb;
    }

    @Override
    public void onClick(View v) {
        // Button-to-index mapping is gallery 0, photo 1, video 2. The highlight is applied before
        // the callback runs, so a listener sees the new selection already drawn.
        int id = v.getId();
        if (id == R.id.button_group_gallery) {
            galleryClick();
            callBack.clickButtonWithIndex(0);
        } else if (id == R.id.button_group_photo) {
            photoClick();
            callBack.clickButtonWithIndex(1);
        } else if (id == R.id.button_group_video) {
            videoClick();
            callBack.clickButtonWithIndex(2);
        }
    }

    /**
     * 点击了gallery button的时候调用
     */
    public void galleryClick() {
        // The chosen button gets black text on the rounded background and the other two get white
        // text on a transparent background. photoClick and videoClick mirror this, so any of the
        // three leaves exactly one button highlighted.
        mGalleryTextView.setTextColor(Color.BLACK);
        mPhotoTextView.setTextColor(Color.WHITE);
        mVideoTextView.setTextColor(Color.WHITE);
        mGalleryTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
        mPhotoTextView.setBackgroundColor(Color.TRANSPARENT);
        mVideoTextView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * 点击了photo button的时候调用
     */
    public void photoClick() {
        mPhotoTextView.setTextColor(Color.BLACK);
        mGalleryTextView.setTextColor(Color.WHITE);
        mVideoTextView.setTextColor(Color.WHITE);
        mPhotoTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
        mGalleryTextView.setBackgroundColor(Color.TRANSPARENT);
        mVideoTextView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * 点击了video button的时候调用
     */
    public void videoClick() {
        mVideoTextView.setTextColor(Color.BLACK);
        mGalleryTextView.setTextColor(Color.WHITE);
        mPhotoTextView.setTextColor(Color.WHITE);
        mVideoTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
        mGalleryTextView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoTextView.setBackgroundColor(Color.TRANSPARENT);
    }
}
