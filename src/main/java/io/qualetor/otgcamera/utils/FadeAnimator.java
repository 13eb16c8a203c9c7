package io.qualetor.otgcamera.utils;

import android.view.View;

/**
 * Fades a view in, keeps it shown for a while and fades it out again.
 */
public class FadeAnimator {
    private final View mView;
    private final long mAnimationInterval;
    private final Runnable mHide = this::hide;

    public FadeAnimator(View view, long animationInterval) {
        mView = view;
        mAnimationInterval = animationInterval;
    }

    // Shows the view, hiding it after displayInterval ms.
    public void show(long displayInterval) {
        mView.removeCallbacks(mHide);
        mView.animate().cancel();
        if (mView.getVisibility() != View.VISIBLE) {
            mView.setAlpha(0);
            mView.setVisibility(View.VISIBLE);
        }
        mView.animate().alpha(1).setDuration(mAnimationInterval);
        mView.postDelayed(mHide, mAnimationInterval + displayInterval);
    }

    public void hide() {
        mView.removeCallbacks(mHide);
        mView.animate().cancel();
        mView.animate().alpha(0).setDuration(mAnimationInterval).withEndAction(() -> mView.setVisibility(View.GONE));
    }
}
