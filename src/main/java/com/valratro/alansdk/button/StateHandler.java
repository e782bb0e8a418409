/*
 * Turns each AlanState into the button's look. setState records the state, stops the listen pulse,
 * chooses animations for the case and then calls paint. paint applies the state's gradient, folds
 * or unfolds the inner background and loads any custom logo for the state. setCustomLogos rebuilds
 * the logo and speaking animations for the chosen logo mode and reapplies the current state. The
 * touch scaling works apart from the state.
 */
package com.valratro.alansdk.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.R;
import com.valratro.alansdk.button.animations.BackgroundAnimation;
import com.valratro.alansdk.button.animations.ButtonColorAnimation;
import com.valratro.alansdk.button.animations.InnerBgListenAnimation;
import com.valratro.alansdk.button.animations.LogoAnimation;
import com.valratro.alansdk.button.animations.SpeakingBackAnimation;
import com.valratro.alansdk.prefs.BitmapCircleMask;
import com.valratro.alansdk.prefs.DownloadImageTask;
import com.valratro.alansdk.prefs.FileCache;

import java.util.Locale;
import java.util.Map;

/**
 * Gives the button the look of each AlanState: its gradient from ColorManager and its animations.
 * Connected states rotate the background and cycle the logos; LISTEN pulses the inner background,
 * PROCESS and REPLY spin faster, and REPLY folds the inner background away while Alan speaks.
 */
public class StateHandler {
    /**
     * The scale the button shrinks to while pressed.
     */
    private static final float TOUCHED_SCALE = 0.9f;

    private final Context context;
    private final AlanButton button;
    private final ColorManager colorManager;
    private final View innerBackground;
    private final ImageView logoFirst;
    private final ImageView logoSecond;
    private final ImageView customLogo;
    private final ButtonColorAnimation colorAnimation;
    private final BackgroundAnimation backgroundAnimation;
    private final InnerBgListenAnimation listenAnimation;
    /**
     * The logo and speaking animations are not final because setCustomLogos replaces them.
     */
    private LogoAnimation logoAnimation;
    private SpeakingBackAnimation speakingBackAnimation;
    /**
     * Holds whether the inner background is folded, so paint starts a fold or unfold only when
     * REPLY is entered or left, not on every repaint.
     */
    private boolean innerBackgroundFolded;
    /**
     * Logo URLs by lower-case state name, e.g. "listen"; null when the button has its own logos.
     */
    private Map<String, String> customLogos;
    private AlanState state = AlanState.UNKNOWN;

    public StateHandler(Context context, AlanButton button, ColorManager colorManager) {
        this.context = context;
        this.button = button;
        this.colorManager = colorManager;
        GradientButton background = button.findViewById(R.id.button_background);
        innerBackground = button.findViewById(R.id.inner_background);
        logoFirst = button.findViewById(R.id.logo_first);
        logoSecond = button.findViewById(R.id.logo_second);
        customLogo = button.findViewById(R.id.custom_logo);
        colorAnimation = new ButtonColorAnimation(background);
        backgroundAnimation = new BackgroundAnimation(background);
        listenAnimation = new InnerBgListenAnimation(innerBackground);
        logoAnimation = new LogoAnimation(logoFirst, logoSecond, false);
        speakingBackAnimation = new SpeakingBackAnimation(innerBackground, SpeakingBackAnimation.STATE.IDLE, false);
    }

    public AlanState getState() {
        return state;
    }

    public void setState(AlanState state) {
        this.state = state;
        // The pulse is stopped on every change and restarted only in LISTEN, so it never outlives
        // that state.
        listenAnimation.stopAnimation();
        switch (state) {
            case ONLINE:
                // ONLINE returns early because setIdleState already paints the ONLINE look.
                setIdleState();
                return;
            case LISTEN:
                startConnectedAnimations(false);
                listenAnimation.startAnimation();
                break;
            case PROCESS:
            case REPLY:
                startConnectedAnimations(true);
                break;
            case CONNECTING:
                stopAnimations();
                // While connecting, the background rotates but the logos stay still.
                backgroundAnimation.startNormalAnimation();
                break;
            // OFFLINE, UNKNOWN, NO_PERMISSION and any other state stop all animations and only
            // take their colours.
            default:
                stopAnimations();
                break;
        }
        paint(state);
    }

    /**
     * The look of a connected button that is not in a dialog.
     */
    public void setIdleState() {
        // Unlike setState, this leaves the recorded state unchanged.
        listenAnimation.stopAnimation();
        startConnectedAnimations(false);
        paint(AlanState.ONLINE);
    }

    public void setDisconnectedState() {
        // The state is recorded, so a later setCustomLogos reapplies the offline look.
        state = AlanState.OFFLINE;
        listenAnimation.stopAnimation();
        stopAnimations();
        paint(AlanState.OFFLINE);
    }

    public void setTouchedState() {
        button.button.setScaleX(TOUCHED_SCALE);
        button.button.setScaleY(TOUCHED_SCALE);
    }

    public void setUntouchedState() {
        button.button.setScaleX(1f);
        button.button.setScaleY(1f);
    }

    /**
     * Custom logos replace the SDK's animated ones; null or an empty map brings those back.
     */
    public void setCustomLogos(Map<String, String> logos) {
        // An empty map counts as no custom logos.
        customLogos = logos == null || logos.isEmpty() ? null : logos;
        boolean hasCustomLogo = customLogos != null;
        // The old animations are stopped first so they don't keep running on the same views after
        // being replaced.
        logoAnimation.stopAnimation();
        speakingBackAnimation.stopAnimation();
        logoAnimation = new LogoAnimation(logoFirst, logoSecond, hasCustomLogo);
        speakingBackAnimation = new SpeakingBackAnimation(innerBackground, SpeakingBackAnimation.STATE.IDLE, hasCustomLogo);
        logoFirst.setVisibility(hasCustomLogo ? View.GONE : View.VISIBLE);
        logoSecond.setVisibility(hasCustomLogo ? View.GONE : View.VISIBLE);
        customLogo.setVisibility(hasCustomLogo ? View.VISIBLE : View.GONE);
        // Reapplying the current state starts the new animations and loads the custom logo for
        // that state.
        setState(state);
    }

    private void startConnectedAnimations(boolean responding) {
        if (responding) {
            // Responding states spin the background faster.
            backgroundAnimation.startRespondingAnimation();
        } else {
            backgroundAnimation.startNormalAnimation();
        }
        logoAnimation.startAnimation();
    }

    private void stopAnimations() {
        backgroundAnimation.stopAnimation();
        logoAnimation.stopAnimation();
    }

    private void paint(AlanState look) {
        colorAnimation.start(colorManager.getColor(look), null);
        // The inner background is folded away while Alan speaks and unfolded after.
        boolean fold = look == AlanState.REPLY;
        if (fold != innerBackgroundFolded) {
            if (fold) {
                speakingBackAnimation.startSpeakingBackAnimation();
            } else {
                speakingBackAnimation.startRespondingAnimation();
            }
            innerBackgroundFolded = fold;
        }
        // The key is the state's lower-case name, for example REPLY gives "reply". A state without
        // a URL keeps whatever logo image is already shown.
        String url = customLogos == null ? null : customLogos.get(look.name().toLowerCase(Locale.US));
        if (url == null) {
            return;
        }
        // The file cache is tried first. On a miss, the image is downloaded into customLogo.
        Bitmap cached = FileCache.getInstance().retrieveBitmapFromCache(context, url);
        if (cached != null) {
            customLogo.setImageBitmap(BitmapCircleMask.GetBitmapClippedCircle(cached));
        } else {
            new DownloadImageTask(customLogo).execute(url);
        }
    }
}
