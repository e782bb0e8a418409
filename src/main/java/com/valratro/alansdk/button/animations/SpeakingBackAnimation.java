/*
 * Shows or hides the inner background during a spoken reply by animating its scale and alpha
 * together over 300 ms. SPEAKING_BACK runs them from 1 to 0 and IDLE from 0 to 1, each once.
 * setState stops the current run and clears anim, so a set for the new state is built next; with a
 * custom logo the set stays empty.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SpeakingBackAnimation extends BaseAnimation {

  public enum STATE {
    SPEAKING_BACK,
    IDLE
  }

  private View innerBgView;
  private STATE state;
  private boolean hasCustomLogo;

  public SpeakingBackAnimation(View innerBgView, STATE state, boolean hasCustomLogo) {
    this.innerBgView = innerBgView;
    this.state = state;
    this.hasCustomLogo = hasCustomLogo;
  }

  public void setState(STATE state) {
    this.state = state;
    stopAnimation();
    anim = null;
  }

  public void startSpeakingBackAnimation() {
    setState(STATE.SPEAKING_BACK);
    startAnimation();
  }

  /**
   * Switches to the IDLE state, which grows the view and fades it back in.
   */
  public void startRespondingAnimation() {
    setState(STATE.IDLE);
    startAnimation();
  }

  @Override protected AnimatorSet buildAnimator() {
    anim = new AnimatorSet();

    if (!hasCustomLogo) {
      if (state == STATE.SPEAKING_BACK) {
        ObjectAnimator scaleAnimationX = getScaleAnimation(innerBgView, "scaleX", true);
        ObjectAnimator scaleAnimationY = getScaleAnimation(innerBgView, "scaleY", true);
        ObjectAnimator alphaAnimation = getScaleAnimation(innerBgView, "alpha", true);
        anim.playTogether(scaleAnimationX, scaleAnimationY, alphaAnimation);
      } else {
        ObjectAnimator scaleAnimationX = getScaleAnimation(innerBgView, "scaleX", false);
        ObjectAnimator scaleAnimationY = getScaleAnimation(innerBgView, "scaleY", false);
        ObjectAnimator alphaAnimation = getScaleAnimation(innerBgView, "alpha", false);
        anim.playTogether(scaleAnimationX, scaleAnimationY, alphaAnimation);
      }
    }
    return anim;
  }

  /**
   * Serves the alpha property as well as scale; inverse true runs from 1 to 0 and false from 0 to
   * 1, played once.
   */
  private ObjectAnimator getScaleAnimation(View view, String property, boolean inverse) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, inverse ? 1 : 0, inverse ? 0 : 1);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setDuration(AnimationConfig.REPLY_ANIMATION_TIME);
    animator.setRepeatCount(0);
    return animator;
  }
}
