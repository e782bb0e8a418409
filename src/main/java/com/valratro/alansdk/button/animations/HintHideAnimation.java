/*
 * Fades the hint panel out. BaseAnimation builds the AnimatorSet on the first start and reuses it;
 * the set animates alpha from 1 to 0 with an accelerate-decelerate curve over
 * HINT_HIDE_ANIMATION_TIME.
 */
package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Fades the hint panel out.
 */
public class HintHideAnimation extends BaseAnimation {

  private final View hintPanel;

  public HintHideAnimation(View hintPanel) {
    this.hintPanel = hintPanel;
  }

  @Override protected AnimatorSet buildAnimator() {
    anim = new AnimatorSet();
    // The fade always starts from full opacity, even if the panel was partly faded.
    ObjectAnimator animator = ObjectAnimator.ofFloat(hintPanel, "alpha", 1f, 0f);
    animator.setDuration(AnimationConfig.HINT_HIDE_ANIMATION_TIME);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    anim.play(animator);
    return anim;
  }
}
