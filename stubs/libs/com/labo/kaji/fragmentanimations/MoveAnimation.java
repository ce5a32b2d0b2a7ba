/*
 * Stand-in for the fragmentanimations library's MoveAnimation: a fragment view slides a full
 * width or height in the given direction. Entering, it comes in from the opposite side; leaving,
 * it goes out on that side. LEFT is used when moving to a bottom-navigation tab further right.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class MoveAnimation {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    public static Animation create(int direction, boolean enter, long duration) {
        // Where the view moves to, in parent widths / heights.
        float dx = direction == LEFT ? -1 : direction == RIGHT ? 1 : 0;
        float dy = direction == UP ? -1 : direction == DOWN ? 1 : 0;
        Animation animation = enter
                ? new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -dx, Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, -dy, Animation.RELATIVE_TO_PARENT, 0)
                : new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, dx,
                        Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, dy);
        animation.setDuration(duration);
        return animation;
    }
}
