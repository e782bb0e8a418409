/*
 * Pulses the inner background while listening by scaling it from full size down to 94% and back,
 * forever. buildAnimator plays the X and Y pulses together, and stopping resets both scales to 1
 * because the pulse can be halted midway.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class InnerBgListenAnimation extends BaseAnimation {

  private View bgView;

  public InnerBgListenAnimation(View bgView) {
    this.bgView = bgView;
  }

  @Override protected AnimatorSet buildAnimator() {
    anim = new AnimatorSet();

    ObjectAnimator scaleAnimationX = getScaleAnimation(bgView, "scaleX");
    ObjectAnimator scaleAnimationY = getScaleAnimation(bgView, "scaleY");

    anim.playTogether(scaleAnimationX, scaleAnimationY);

    return anim;
  }

  private ObjectAnimator getScaleAnimation(View view, String property) {
    // 1000 ms each way with reverse repeat, so one shrink-and-grow breath takes 2 s.
    ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, 1f, .94f);
    animator.setDuration(AnimationConfig.LISTEN_ANIMATION_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ObjectAnimator.REVERSE);
    return animator;
  }

  @Override public void stopAnimation() {
    super.stopAnimation();
    bgView.setScaleX(1);
    bgView.setScaleY(1);
  }
}
