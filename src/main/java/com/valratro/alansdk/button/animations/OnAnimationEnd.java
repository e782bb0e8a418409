/*
 * Callback that ButtonColorAnimation runs once a color fade has finished.
 */
package com.valratro.alansdk.button.animations;

public interface OnAnimationEnd {
  public void onAnimationEnd();
}
