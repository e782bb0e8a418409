/*
 * Slides a view horizontally to a given x over 150 ms, easing in and out. Each call starts a new
 * one-shot animator from the view's current x, so a call made mid-slide starts from wherever the
 * view is at that moment.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ButtonXAnimation {
  private final View button;

  public ButtonXAnimation(View button) {
    this.button = button;
  }

  public void animate(float toX) {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(getXAnimation(button, toX));
    animatorSet.start();
  }

  private ObjectAnimator getXAnimation(View popup, float toX) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(popup, "x", popup.getX(), toX);
    animator.setDuration(AnimationConfig.BUTTON_X_ANIMATION_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setRepeatCount(0);
    return animator;
  }
}
