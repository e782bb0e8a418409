/*
 * Slides a popup view horizontally from its current x to a target x over 300 ms, easing in and
 * out. Each call starts a new one-shot animator that reads the start position at the moment of the
 * call.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PopupXAnimation {
  private final View popup;

  public PopupXAnimation(View popup) {
    this.popup = popup;
  }

  public void animate(float toX) {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(getXAnimation(popup, toX));
    animatorSet.start();
  }

  private ObjectAnimator getXAnimation(View popup, float toX) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(popup, "x", popup.getX(), toX);
    animator.setDuration(AnimationConfig.POPUP_X_ANIMATION_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setRepeatCount(0);
    return animator;
  }
}
