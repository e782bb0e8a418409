/*
 * Fades the button's two gradient colors from the last applied pair to a new one over 400 ms. The
 * first call has nothing to fade from, so it paints the colors at once and records them. Later
 * calls run two ARGB animators side by side: the first only stores its value, and the second
 * paints both values on each frame. When the fade ends, lastColor becomes the new pair, the
 * callback runs and the exact target colors are set.
 */
package com.valratro.alansdk.button.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.valratro.alansdk.button.GradientButton;
import com.valratro.alansdk.events.EventOptions;

public class ButtonColorAnimation {

  private final GradientButton button;
  /**
   * Null until the first start call; afterwards it holds the pair the next fade starts from.
   */
  private EventOptions.AlanColor lastColor = null;
  /**
   * Working values written by the update listeners and read by the second listener when it paints.
   */
  private int secondColor;
  private int firstColor;
  protected AnimatorSet anim;

  public ButtonColorAnimation(GradientButton button) {
    this.button = button;
  }

  public void start(final EventOptions.AlanColor alanColor, final OnAnimationEnd callback) {
    if (lastColor == null) {
      updateViews(alanColor.getFirstColor(), alanColor.getSecondColor());
      lastColor = alanColor;
      return;
    }

    // A running animation ends at once, so it neither overwrites the colors later nor leaves
    // lastColor behind.
    if (anim != null) anim.cancel();
    anim = new AnimatorSet();
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        lastColor = alanColor;
        if (callback != null) callback.onAnimationEnd();
        updateViews(alanColor.getFirstColor(), alanColor.getSecondColor());
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    // Seed both working values from the old pair, so a frame painted before the first listener has
    // run still shows the starting first color.
    firstColor = lastColor.getFirstColor();
    secondColor = lastColor.getSecondColor();

    ValueAnimator colorAnimation1 = getColorAnimation(lastColor.getFirstColor(), alanColor.getFirstColor());
    colorAnimation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        firstColor = (int) animator.getAnimatedValue();
      }
    });
    ValueAnimator colorAnimation2 = getColorAnimation(lastColor.getSecondColor(), alanColor.getSecondColor());
    colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        secondColor = (int) animator.getAnimatedValue();
        // Only this listener repaints; both animators share a start and a duration, so painting
        // here gives one repaint per frame using the latest first color.
        updateViews(firstColor, secondColor);
      }
    });

    anim.playTogether(colorAnimation1, colorAnimation2);
    anim.start();
  }

  private void updateViews(int firstColor, int secondColor) {
    button.setColors(firstColor, secondColor);
  }

  private ValueAnimator getColorAnimation(int fromColor, int toColor) {
    ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
    animator.setDuration(AnimationConfig.BUTTON_COLOR_ANIMATION_TIME);
    animator.setInterpolator(new LinearInterpolator());
    animator.setRepeatCount(0);
    return animator;
  }
}
