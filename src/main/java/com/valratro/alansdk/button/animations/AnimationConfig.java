/*
 * Animation durations in milliseconds, read by the animator classes when they build an animator
 * and passed to setDuration. The fields are static and not final, so a new value applies to
 * animators built after the change.
 */
package com.valratro.alansdk.button.animations;

public class AnimationConfig {
  public static int HINT_HIDE_ANIMATION_TIME = 300;
  public static int POPUP_ALPHA_ANIMATION_TIME = 300;
  public static int POPUP_X_ANIMATION_TIME = 300;
  public static int BUTTON_X_ANIMATION_TIME = 150;
  public static int BUTTON_COLOR_ANIMATION_TIME = 400;
  public static int LISTEN_ANIMATION_TIME = 1000;
  public static int REPLY_ANIMATION_TIME = 300;
  public static int LOGO_SCALE_TIME = 1600;
  public static int LOGO_TRANSACTION_TIME = 2000;
  public static int BACKGROUND_SCALE_ANIMATION_TIME = 1500;
}
