package com.brisatix.utilities.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Shared view animations: the player panel slides, height collapse and expand, the row slides and
 * the scale-out of removed items. Slides move the view's real position (ViewPropertyAnimator), so
 * getX and getY follow them.
 */
public class AnimationHelper {

    // animation time per dp travelled, so a longer way takes longer
    private static final float MILLIS_PER_DP = 0.6f;
    /**
     * Milliseconds, the same for every view size.
     */
    private static final long SCALE_DOWN_DURATION = 300;

    /**
     * Duration in milliseconds for moving the given distance in pixels.
     */
    public static long getDurationForHeight(float distancePx) {
        // System resources give the screen density without a Context; 200 px at density 2.0 is 100
        // dp, so 60 ms.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // abs lets callers pass a signed distance; moves under 2 dp round down to 0 ms.
        return (long) (Math.abs(distancePx) / density * MILLIS_PER_DP);
    }

    /**
     * Moves the view up by distance pixels.
     */
    public static void slideUpAnimation(View view, float distance) {
        // yBy is relative to where the view is when the slide starts; the view stays at its new
        // position afterwards.
        view.animate().yBy(-distance).setDuration(getDurationForHeight(distance)).start();
    }

    /**
     * Moves the view down by distance pixels.
     */
    public static void slideDownAnimation(View view, float distance) {
        view.animate().yBy(distance).setDuration(getDurationForHeight(distance)).start();
    }

    /**
     * Shrinks the view's height from fromHeight to 0, then makes it GONE and gives back its
     * original layout height.
     */
    public static void collapseAnimation(final View view, float fromHeight) {
        // The layout value, such as WRAP_CONTENT, is read before the animator writes pixel heights
        // into it.
        final int originalHeight = view.getLayoutParams().height;
        ValueAnimator animator = heightAnimator(view, fromHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set before the height is restored, so the view never shows again at full
                // size.
                view.setVisibility(View.GONE);
                setHeight(view, originalHeight);
            }
        });
        animator.start();
    }

    /**
     * Makes the view VISIBLE and grows its height from 0 to toHeight, then gives back its original
     * layout height.
     */
    public static void expandAnimation(final View view, float toHeight) {
        final int originalHeight = view.getLayoutParams().height;
        // Height 0 before VISIBLE, so the view does not flash at full size for a frame.
        setHeight(view, 0);
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = heightAnimator(view, 0, toHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restoring the layout value, for example WRAP_CONTENT, lets the view resize when
                // its content changes later.
                setHeight(view, originalHeight);
            }
        });
        animator.start();
    }

    /**
     * Scales the view down to nothing around its centre; the listener hears when it ends.
     */
    public static void scaleDownAnimation(View view, Animation.AnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(SCALE_DOWN_DURATION);
        // Fill after keeps it drawn at scale 0 when done, but the view keeps its layout space
        // until the listener hides or removes it.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Moves both views right by -distance (distance is the row's current, negative X), closing
     * the row.
     */
    public static void slideRight(View content, View button, float distance) {
        // Both views share one duration so they stay side by side while moving.
        long duration = getDurationForHeight(distance);
        content.animate().xBy(-distance).setDuration(duration).start();
        button.animate().xBy(-distance).setDuration(duration).start();
    }

    /**
     * Moves both views by distance (negative, so to the left), opening the row.
     */
    public static void slideLeft(View content, View button, float distance) {
        long duration = getDurationForHeight(distance);
        content.animate().xBy(distance).setDuration(duration).start();
        button.animate().xBy(distance).setDuration(duration).start();
    }

    private static ValueAnimator heightAnimator(final View view, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        // from - to is negative when expanding; getDurationForHeight takes the absolute value.
        animator.setDuration(getDurationForHeight(from - to));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Truncated to whole pixels; each update relays the view out, and the end listener
                // sets the final height.
                setHeight(view, (int) ((Float) animation.getAnimatedValue()).floatValue());
            }
        });
        return animator;
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        // Changing the params alone does not relayout; setLayoutParams requests it.
        view.setLayoutParams(params);
    }
}
