/*
 * Fades a popup view from its current alpha to a target over 300 ms with easing. Each call builds
 * and starts a new one-shot animator and reads the start alpha at call time, so a fade called
 * mid-way continues from the present value.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PopupAlphaAnimation {
  private final View popup;

  public PopupAlphaAnimation(View popup) {
    this.popup = popup;
  }

  public void animate(float toAlpha) {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(getAlphaAnimation(popup, toAlpha));
    animatorSet.start();
  }

  private ObjectAnimator getAlphaAnimation(View popup, float toAlpha) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(popup, "alpha", popup.getAlpha(), toAlpha);
    animator.setDuration(AnimationConfig.POPUP_ALPHA_ANIMATION_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setRepeatCount(0);
    return animator;
  }
}
