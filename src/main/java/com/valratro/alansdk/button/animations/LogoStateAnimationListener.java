/*
 * Swaps a logo view's image each time its fading animator turns around at full transparency,
 * moving two frames ahead each time.
 */
package com.valratro.alansdk.button.animations;

import android.animation.Animator;
import android.content.res.Resources;
import android.widget.ImageView;

class LogoStateAnimationListener implements Animator.AnimatorListener {

  private Integer[] logoStates;
  private ImageView logoView;
  private int logoState = 0;
  private boolean invisible = false;
  private Resources resources;

  public LogoStateAnimationListener(Integer[] logoStates, ImageView logo, int logoState) {
    this.logoView = logo;
    this.resources = logo.getResources();
    this.logoStates = logoStates;
    this.logoState = logoState;
    // invisible tracks whether the view sits at alpha 0 when a cycle ends: state 0 starts visible,
    // so its first turn is at alpha 0; any other state starts transparent, so its first turn is at
    // alpha 1.
    this.invisible = logoState != 0;
  }

  @Override public void onAnimationStart(Animator animator) {

  }

  @Override public void onAnimationEnd(Animator animator) {

  }

  @Override public void onAnimationCancel(Animator animator) {

  }

  @Override public void onAnimationRepeat(Animator animator) {
    invisible = !invisible;
    if (invisible) {
      // Example: the view with state 0 gets indices 2, 4, 6, 8, 0, ... and the view with state 1
      // gets 3, 5, 7, 9, 1, ...
      logoState += 2;
      int index = logoState % logoStates.length;
      Integer logoStateId = logoStates[index];
      logoView.setImageDrawable(resources.getDrawable(logoStateId));
    }
  }
}
