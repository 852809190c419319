package com.da.terminal.stack;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

/**
 * Gives animators the duration and easing of one stack transition.
 */
public class TransitionAnimator {
    private final int duration;
    private final TransitionType type;

    public TransitionAnimator(int duration, TransitionType type) {
        this.duration = duration;
        this.type = type;
    }

    /**
     * Sets the transition's duration on the animator; a fade eases out by the given factor.
     */
    public void configure(int factor, ObjectAnimator animator) {
        animator.setDuration(duration);
        if (type == TransitionType.FADE) {
            animator.setInterpolator(new DecelerateInterpolator(factor));
        }
    }
}
