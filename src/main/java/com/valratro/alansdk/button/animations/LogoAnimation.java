/*
 * Animates the default logo by cross-fading two stacked image views while pulsing their size. One
 * view fades out as the other fades in over 2 s, then the directions reverse, forever. A
 * LogoStateAnimationListener on each fader swaps in another frame from logoStates while that view
 * is transparent, so the logo steps through the frames. At the same time both views pulse between
 * 100% and 90% scale. With a custom logo, buildAnimator returns an empty set and the logo is left
 * alone.
 */
package com.valratro.alansdk.button.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.valratro.alansdk.R;

public class LogoAnimation extends BaseAnimation {

  /**
   * Ten frames: the view with state 0 is given the even indices and the view with state 1 the odd
   * ones.
   */
  private Integer[] logoStates = new Integer[] {
      R.drawable.button_logo_state_01,
      R.drawable.button_logo_state_02,
      R.drawable.button_logo_state_03,
      R.drawable.button_logo_state_04,
      R.drawable.button_logo_state_05,
      R.drawable.button_logo_state_06,
      R.drawable.button_logo_state_07,
      R.drawable.button_logo_state_08,
      R.drawable.button_logo_state_09,
      R.drawable.button_logo_state_10,
  };
  private ImageView logoView1;
  private ImageView logoView2;
  private boolean hasCustomLogo;

  public LogoAnimation(ImageView logoView1, ImageView logoView2, boolean hasCustomLogo) {
    this.logoView1 = logoView1;
    this.logoView2 = logoView2;
    this.hasCustomLogo = hasCustomLogo;
  }

  private AnimatorSet getLogoAnimationSet() {
    ObjectAnimator logoAnimationX1 = getLogoAnimation(logoView1, "scaleX");
    ObjectAnimator logoAnimationY1 = getLogoAnimation(logoView1, "scaleY");
    ObjectAnimator logoAnimationX2 = getLogoAnimation(logoView2, "scaleX");
    ObjectAnimator logoAnimationY2 = getLogoAnimation(logoView2, "scaleY");
    AnimatorSet logoAnimations = new AnimatorSet();
    logoAnimations.playTogether(logoAnimationX1, logoAnimationX2, logoAnimationY1, logoAnimationY2);
    return logoAnimations;
  }

  /**
   * 1600 ms each way with reverse repeat, so one full pulse takes 3.2 s.
   */
  private ObjectAnimator getLogoAnimation(ImageView logo, String property) {
    ObjectAnimator animator = ObjectAnimator.ofFloat(logo, property, 1f, .9f);
    animator.setDuration(AnimationConfig.LOGO_SCALE_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ObjectAnimator.REVERSE);
    return animator;
  }

  private ObjectAnimator getLogoStateAnimation(ImageView logoView, int logoState) {
    // State 0 fades from 1 to 0 and any other state from 0 to 1, so the two views start in
    // opposite phase and stay there while they run together.
    ObjectAnimator animator = ObjectAnimator.ofFloat(logoView, "alpha", logoState == 0 ? 1f : 0f, logoState == 0 ? 0f : 1f);
    animator.setDuration(AnimationConfig.LOGO_TRANSACTION_TIME);
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Redraws the first view when this fader's onAnimationEnd fires; with infinite repeats
        // that is not at the end of a cycle.
        logoView1.invalidate();
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ObjectAnimator.REVERSE);
    animator.addListener(new LogoStateAnimationListener(logoStates, logoView, logoState));
    return animator;
  }

  @Override protected AnimatorSet buildAnimator() {
    anim = new AnimatorSet();

    ObjectAnimator logoAnimation1 = getLogoStateAnimation(logoView1, 0);
    ObjectAnimator logoAnimation2 = getLogoStateAnimation(logoView2, 1);
    if (!hasCustomLogo) {
      anim.playTogether(logoAnimation1, logoAnimation2, getLogoAnimationSet());
    }
    return anim;
  }
}
