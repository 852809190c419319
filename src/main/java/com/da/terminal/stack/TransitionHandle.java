/*
 * Callers call addPending once per animator and attach a completionListener to each; every
 * listener's first end lowers the shared count, and onComplete runs at most once, when the count
 * reaches zero.
 */
package com.da.terminal.stack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Counts the animators of one transition and runs its completion once every pending one has ended.
 */
public class TransitionHandle {
    private int pending = 0;
    private boolean completed = false;
    private Runnable onComplete;

    public void addPending() {
        pending++;
    }

    public void setOnComplete(Runnable onComplete) {
        this.onComplete = onComplete;
    }

    public Animator.AnimatorListener completionListener() {
        return new AnimatorListenerAdapter() {
            private boolean ended = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                // A listener that reports its end twice counts only once.
                if (ended) {
                    return;
                }
                ended = true;
                // onComplete must be set before the last end arrives; if it is null at zero, it
                // never runs later.
                if (--pending == 0 && !completed && onComplete != null) {
                    completed = true;
                    onComplete.run();
                }
            }
        };
    }
}
