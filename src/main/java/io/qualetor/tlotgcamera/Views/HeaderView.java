/*
 * A title bar inflated from a layout with a title text, a back icon and a rotate icon; the owner
 * sets the title and attaches its own click listeners, since the view handles no clicks itself.
 */
package io.qualetor.tlotgcamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.qualetor.app.smartCamera.R;

public class HeaderView extends RelativeLayout {

	private static final String TAG = "HeaderView";

	private TextView mTitle;
	private ImageView mBackBtn;
	private ImageView mRotaBtn;

	public HeaderView(Context context) {
		super(context);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor inflates header_view and binds the views, so the setters below
		// need an instance built from XML with attributes.
		LayoutInflater.from(context).inflate(R.layout.header_view, this);
		mTitle = findViewById(R.id.headerView_title);
		mBackBtn = findViewById(R.id.headerView_back);
		mRotaBtn = findViewById(R.id.rotaBtn);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setBackBtnClickListener(View.OnClickListener listener) {
		mBackBtn.setOnClickListener(listener);
	}

	public void setRotaButtonClickListener(View.OnClickListener listener) {
		mRotaBtn.setOnClickListener(listener);
	}

	public void setHeaderTitle(String title) {
		mTitle.setText(title);
	}
}
