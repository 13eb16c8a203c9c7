/*
 * An image view that clips everything it draws, background included, to a circle centred in the
 * view, using sizes saved at measure time.
 */
package io.qualetor.tlotgcamera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

	private Paint mPaint;
	private int mRadius;
	private float mScale;
	private int widthSize, heightSize;

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These are the limits from the specs, not getMeasuredWidth, so under wrap_content they
		// can differ from the final size.
		widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	public void draw(Canvas canvas) {
		Path path = new Path();
		// The radius is half the width even when the height differs; with integer division a
		// 101-pixel width gives centre 50 and radius 50.
		path.addCircle(widthSize / 2, heightSize / 2, widthSize / 2, Path.Direction.CCW);
		//将画布剪裁为圆形
		canvas.save();
		canvas.clipPath(path);
		super.draw(canvas);
		canvas.restore();
	}
}
