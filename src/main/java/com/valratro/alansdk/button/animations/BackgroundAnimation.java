/*
 * Spins the gradient background forever and, in the responding state, also pulses its size. The
 * chosen state decides which animator set buildAnimator creates, and setState stops what is
 * playing and drops the old set so that a set matching the new state is built next. Stopping also
 * puts the scale back to 1, because the infinite reversing pulse can halt anywhere between 1 and
 * 1.10.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.valratro.alansdk.button.GradientButton;

public class BackgroundAnimation extends BaseAnimation {

  public enum STATE {
    NORMAL,
    RESPONDING
  }

  /**
   * Time for one full turn: 12 s while normal, twice as fast (6 s) while responding.
   */
  private static final long NORMAL_TIME = 12000;
  private static final long RESPONDING_TIME = 6000;

  private GradientButton bgView;
  private STATE state = STATE.NORMAL;

  public BackgroundAnimation(GradientButton bgView) {
    this.bgView = bgView;
  }

  public void setState(STATE state) {
    this.state = state;
    stopAnimation();
    anim = null;
  }

  public void startNormalAnimation() {
    setState(STATE.NORMAL);
    startAnimation();
  }

  public void startRespondingAnimation() {
    setState(STATE.RESPONDING);
    startAnimation();
  }

  @Override protected AnimatorSet buildAnimator() {
    anim = new AnimatorSet();

    if (state == STATE.NORMAL) {
      ObjectAnimator rotationAnimation = getRotationAnimation(bgView, NORMAL_TIME);
      anim.play(rotationAnimation);
    } else {
      ObjectAnimator rotationAnimation = getRotationAnimation(bgView, RESPONDING_TIME);
      ObjectAnimator scaleAnimationX = getScaleAnimation(bgView, "scaleX");
      ObjectAnimator scaleAnimationY = getScaleAnimation(bgView, "scaleY");
      anim.playTogether(rotationAnimation, scaleAnimationX, scaleAnimationY);
    }

    return anim;
  }

  /**
   * Scales from 1 to 1.10 in 1500 ms and back again, forever, so each in-and-out pulse takes 3 s.
   */
  private ObjectAnimator getScaleAnimation(View view, String property) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, 1f, 1.10f);
    animator.setDuration(AnimationConfig.BACKGROUND_SCALE_ANIMATION_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ObjectAnimator.REVERSE);
    return animator;
  }

  private ObjectAnimator getRotationAnimation(View view, long time) {
    // One full turn from 0 to 360, repeated forever; with no reverse mode set, each repeat
    // restarts from 0, which looks the same as 360.
    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0, 360);
    animator.setDuration(time);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    return animator;
  }

  @Override public void stopAnimation() {
    super.stopAnimation();
    bgView.setScaleX(1);
    bgView.setScaleY(1);
  }
}
