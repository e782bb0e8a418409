package com.valratro.alansdk.button.animations;

import android.animation.AnimatorSet;

/**
 * An animation built once on its first start and reused until a subclass drops anim.
 */
public abstract class BaseAnimation {

  protected AnimatorSet anim;

  protected abstract AnimatorSet buildAnimator();

  /**
   * A running animation goes on; a stopped one starts again from its beginning.
   */
  public void startAnimation() {
    if (anim == null) {
      anim = buildAnimator();
    }
    if (!anim.isStarted()) {
      anim.start();
    }
  }

  /**
   * Cancels in place: the views keep the values they had at that moment.
   */
  public void stopAnimation() {
    if (anim != null) {
      anim.cancel();
    }
  }
}
