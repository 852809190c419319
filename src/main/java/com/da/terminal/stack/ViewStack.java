/*
 * selectChild, showStack and the dismiss methods change currentView and stackMode, then relayout
 * moves every child to match, either animated over DURATION or at once. Each change is reported to
 * the StackListener with a fresh TransitionHandle. Children are never removed here: dismissal is
 * handed to the listener, and onViewRemoved clears currentView when the removed child was current.
 * In stack mode touches over a visible card are intercepted, and a press and release on the same
 * card selects it.
 */
package com.da.terminal.stack;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one child per tab. In single mode only the current child shows, at full size; in stack
 * mode every child shows as a card, offset one above the other, and a tap on a card selects it.
 */
public class ViewStack extends FrameLayout {
    /**
     * Milliseconds, passed both to the child animators and to the listener.
     */
    private static final int DURATION = 250;

    public interface StackListener {
        void onViewSelected(int index, int duration, TransitionHandle handle);

        void onStackOpened(int index, int duration, TransitionHandle handle);

        void onViewDismissed(View view);
    }

    private StackListener stackListener;
    private View currentView;
    private boolean stackMode = false;
    /**
     * One-shot: the next selectChild reads it and resets it to false.
     */
    private boolean animateNext = false;
    /**
     * Starting translation of a child selected with animateNext; relayout then slides it back to
     * 0,0.
     */
    private int spawnOffsetX, spawnOffsetY;
    private View touchedChild;

    public ViewStack(Context context) {
        super(context);
    }

    public ViewStack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStackListener(StackListener stackListener) {
        this.stackListener = stackListener;
    }

    public boolean getStackMode() {
        return stackMode;
    }

    public View getCurrentView() {
        return currentView;
    }

    public void setAnimateNext(boolean animateNext) {
        this.animateNext = animateNext;
    }

    public void setSpawnOffset(int x, int y) {
        spawnOffsetX = x;
        spawnOffsetY = y;
    }

    /**
     * Shows the child alone, at full size, and tells the listener.
     */
    public void selectChild(View child) {
        int index = indexOfChild(child);
        if (index < 0) {
            return;
        }
        // A duration of 0 makes relayout jump. With animateNext set, the child starts at the spawn
        // offset and moves to 0,0 over 250 ms.
        int duration = animateNext ? DURATION : 0;
        if (animateNext) {
            child.setTranslationX(spawnOffsetX);
            child.setTranslationY(spawnOffsetY);
        }
        animateNext = false;
        currentView = child;
        stackMode = false;
        relayout(getContext(), duration);
        if (stackListener != null) {
            stackListener.onViewSelected(index, duration, new TransitionHandle());
        }
    }

    /**
     * Shows every child as a card and tells the listener which one was current.
     */
    public void showStack() {
        // With no current child there is no index to report, so the stack is not opened.
        if (currentView == null) {
            return;
        }
        stackMode = true;
        relayout(getContext(), DURATION);
        if (stackListener != null) {
            stackListener.onStackOpened(indexOfChild(currentView), DURATION, new TransitionHandle());
        }
    }

    /**
     * Hands the child to the listener, which removes it. A dismissed current child leaves its
     * neighbour current, shown in the stack.
     */
    public void dismissChild(int index) {
        View child = getChildAt(index);
        if (child == null) {
            return;
        }
        if (child == currentView) {
            // Dismissing index 0 makes index 1 current; dismissing index 3 makes index 2 current.
            // For the only child, getChildAt returns null and no child is current.
            currentView = getChildAt(index > 0 ? index - 1 : index + 1);
            if (currentView != null && !stackMode) {
                // The dismissed child is still attached here, so it is laid out as a card too
                // until the listener removes it.
                showStack();
            }
        }
        if (stackListener != null) {
            stackListener.onViewDismissed(child);
        }
    }

    public void dismissAll() {
        currentView = null;
        // Going from the last child down keeps the lower indices valid while the listener removes
        // children.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (stackListener != null) {
                stackListener.onViewDismissed(getChildAt(i));
            }
        }
    }

    public void relayout(Context context) {
        relayout(context, 0);
    }

    private void relayout(Context context, int duration) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (stackMode) {
                child.setVisibility(VISIBLE);
                // Each card is raised by 12% of the stack's height per card above it. Example:
                // three children and height 1000 give offsets -240, -120 and 0, all scaled to
                // 0.85.
                child.animate().translationX(0).translationY(-(count - 1 - i) * getHeight() * 0.12f)
                        .scaleX(0.85f).scaleY(0.85f).setDuration(duration).start();
            } else if (child == currentView) {
                child.setVisibility(VISIBLE);
                child.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f).setDuration(duration).start();
            } else {
                child.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Saves the current child's index and the mode, which TerminalActivity reads back after a
     * recreation.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // With no current child this stores -1; on restore getChildAt(-1) gives null, so no child
        // is current.
        state.putInt("current", indexOfChild(currentView));
        state.putBoolean("stackMode", stackMode);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        currentView = getChildAt(bundle.getInt("current"));
        stackMode = bundle.getBoolean("stackMode");
        relayout(getContext());
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Keeps currentView from pointing at a detached view.
        if (child == currentView) {
            currentView = null;
        }
    }

    private View childAt(float x, float y) {
        Rect rect = new Rect();
        // The last child draws on top, so the topmost of overlapping cards wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            // getHitRect includes translation and scale, so the rectangle matches the card as it
            // is drawn.
            if (child.getVisibility() == VISIBLE && rect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children get no touches that land on a card in stack mode; outside stack mode they get
        // every touch.
        return stackMode && childAt(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!stackMode) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedChild = childAt(event.getX(), event.getY());
                return touchedChild != null;
            case MotionEvent.ACTION_UP:
                // Releasing over a different card, or over none, selects nothing.
                if (touchedChild != null && touchedChild == childAt(event.getX(), event.getY())) {
                    selectChild(touchedChild);
                }
                touchedChild = null;
                return true;
            default:
                // Returning true for a gesture that began on a card keeps its later events coming
                // here.
                return touchedChild != null;
        }
    }
}
