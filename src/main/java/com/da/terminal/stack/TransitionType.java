package com.da.terminal.stack;

/**
 * The kinds of transition a TransitionAnimator gives its animators.
 */
public enum TransitionType {
    FADE
}
