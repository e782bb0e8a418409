/*
 * Hosts a floating round button with left and right hint panels and a slide-in popup, and forwards
 * the AlanSDK calls to an Alan instance. ButtonTouchListener routes touches: a short press toggles
 * the session through performClick, a drag moves the button and pulls the popup in from the edge
 * it sits on, and a long hold fires buttonInteractionListener. AlanStateListener is registered on
 * the SDK and drives the button's look through StateHandler. onDraw snaps the button back to an
 * edge and picks a hint panel whenever its x position changes. If microphone permission is
 * missing, CheckPermissionsActivity is started, and its result finishes any pending activation.
 */
package com.valratro.alansdk.button;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.AlanActivateCompletionCallback;
import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanSDK;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.CheckPermissionsActivity;
import com.valratro.alansdk.PermissionListener;
import com.valratro.alansdk.R;
import com.valratro.alansdk.ScriptMethodCallback;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.button.animations.ButtonXAnimation;
import com.valratro.alansdk.button.animations.HintHideAnimation;
import com.valratro.alansdk.button.animations.PopupAlphaAnimation;
import com.valratro.alansdk.button.animations.PopupXAnimation;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.BarcodeEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class AlanButton extends FrameLayout implements AlanSDK {
    private static final String TAG = "AlanButton";

    /**
     * Hold time after which a press turns into QR mode. Five seconds gives 5000 ms, which is used
     * both to schedule QrTimerTask and in that task's log line.
     */
    private static final long QR_PRESS_TIME = TimeUnit.SECONDS.toMillis(5);

    /**
     * Background view found in the inflated layout. init sets its two gradient colors to either
     * the connecting pair or the idle pair.
     */
    private GradientButton gradientBg;

    public View buttonContainer;
    /**
     * Points at the left or right hint text and panel, whichever resetHintPanelState chose from
     * the button's x. Both stay null until that first choice, which is why hideHintPanel and
     * showHintPanel return early on null.
     */
    TextView activeHintText;
    View activeHintPanel;
    public View button;

    private View hintPanelLeft, hintPanelRight;
    private TextView hintTextLeft, hintTextRight;

    /**
     * Display size in pixels, read once in the constructor and not refreshed afterwards. Popup
     * positions, popup thresholds and drag clamps all measure against it.
     */
    private Point displaySize;
    /**
     * CLOSE and OPEN are the resting states. FROM_LEFT and FROM_RIGHT mean the popup is being
     * pulled in from that side during a button drag. TO_LEFT and TO_RIGHT mean an open popup is
     * being swiped toward that side. setEndPopupPosition turns each moving state into OPEN or
     * CLOSE.
     */
    public static final int POPUP_CLOSE = 0;
    public static final int POPUP_OPEN = 1;
    public static final int POPUP_FROM_LEFT = 2;
    public static final int POPUP_FROM_RIGHT = 3;
    public static final int POPUP_TO_LEFT = 4;
    public static final int POPUP_TO_RIGHT = 5;
    /**
     * buttonPopup slides horizontally between -displaySize.x, 0 and displaySize.x. The alpha of
     * buttonPopupBackground follows that slide.
     */
    public View buttonPopup, buttonPopupBackground;
    /**
     * Values for buttonPosition. The constructor stores the button_horizontal_align attribute
     * here, with BUTTON_RIGHT as the default.
     */
    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_RIGHT = 2;
    /**
     * Measured in raw screen pixels from the point where ACTION_DOWN landed.
     */
    private static final float DRAG_THRESHOLD = 25f;
    private int buttonPosition;
    /**
     * One-shot flags so the firstClick and micAllowed client events are sent at most once.
     * initWithConfig clears both, so a new configuration sends them again.
     */
    private boolean hasFirstTapEvent;
    private boolean hasMicAllowedEvent;

    private Alan sdk;
    /**
     * Pending result for an activation that is waiting on the permission screen. The permission
     * listener acts only while this is non-null, and it clears the field after reporting.
     */
    private AlanActivateCompletionCallback activateCompletionCallback = null;
    /**
     * Fraction of the display width used to decide where a released popup settles. On a 1080 px
     * wide display this is 324 px.
     */
    private float popupThreshold = 0.3f;
    private int popupState = POPUP_CLOSE;
    private boolean showHintPanel = true;
    private boolean showAlanButton = true;
    /**
     * While true, the first onDraw with a nonzero size applies the SDK button size, places the
     * button at the right edge and then clears this flag.
     */
    private boolean needsInitialLayout = true;
    /**
     * If the value is true, the button will not be aligned to the edges
     */
    public boolean stopStick = false;
    private PopupAlphaAnimation popupAlphaAnimation;
    private HintHideAnimation hintHideAnimation;
    private PopupXAnimation popupXAnimation;
    private ButtonXAnimation buttonXAnimation;

    /**
     * Callbacks added through registerCallback, kept so clearCallbacks removes exactly these from
     * the SDK and leaves stateListener registered. A LinkedHashSet ignores duplicates and keeps
     * insertion order.
     */
    private Set<AlanCallback> buttonCallbacks = new LinkedHashSet<>();

    /**
     * startX and startY hold the raw ACTION_DOWN point used for the drag threshold. deltaX and
     * deltaY are the finger's offset from the button origin, so a dragged button does not jump
     * under the finger. startPopupX is where a popup swipe began. oldX is the last button x that
     * onDraw acted on.
     */
    private float oldX = -100, startX, startY, startPopupX, deltaX, deltaY;
    /**
     * clickState runs from ACTION_DOWN until a drag, a cancel or a release. dragState marks that
     * the threshold was crossed. isQrMode is set by the timer so that the release does not also
     * toggle.
     */
    private boolean clickState = false;
    private boolean dragState = false;
    private boolean isQrMode = false;
    /**
     * Wall-clock time of ACTION_DOWN. A release more than 1500 ms later is not treated as a click.
     */
    private long pressStartTime = 0;

    private StateHandler stateHandler;
    private AlanStateListener stateListener;
    private ColorManager colorManager;
    /**
     * A fresh Timer is created for each press. It is cancelled on drag and on release, so a short
     * press never reaches QrTimerTask.
     */
    private Timer qrTimer;
    private QrTimerTask qrTimerTask;
    /**
     * Called from QrTimerTask. By default it opens the QR scanner with the hosting Activity;
     * because the field is public, callers can replace it.
     */
    public AlanButtonInteractionListener buttonInteractionListener;

    /**
     * Reads the alignment attribute and inflates the layout. It then builds colorManager and
     * stateListener before init, because init hands colorManager to StateHandler and registers
     * stateListener.
     */
    public AlanButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.buttonPosition = BUTTON_RIGHT;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AlanButton,
                0, 0);
        try {
            this.buttonPosition = a.getInt(R.styleable.AlanButton_button_horizontal_align, BUTTON_RIGHT);
        } finally {
            // A TypedArray must be recycled. The finally block does this even if the read throws.
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so addView supplies FrameLayout params. Every findViewById
        // below searches this inflated tree.
        addView(inflater.inflate(R.layout.alan_button, null));
        gradientBg = findViewById(R.id.button_background);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);

        buttonInteractionListener = new AlanButtonInteractionListener() {
            @Override
            public void onQRTime() {
                Alan.openQRScanner(getActivity());
            }
        };

        this.colorManager = new ColorManager(getContext());
        this.stateListener = new AlanStateListener(this, colorManager);

        // Registration enables onBarcodeEvent. It is undone in onDetachedFromWindow.
        EventBus.getDefault().register(this);

        init();
        // FrameLayout skips onDraw by default. Clearing the flag makes onDraw run, and onDraw
        // drives the first placement and all edge snapping.
        setWillNotDraw(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        AlanLogger.e("on save instance");
        if(sdk != null) {
            sdk.onBackground();
        }
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        AlanLogger.e("on restore instance");
        if(sdk != null) {
            sdk.onForeground();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBarcodeEvent(BarcodeEvent event) {
        SdkParams params = Alan.extractParamsFromBarcode(event.getPayload());
        if (params != null && params.videoJson == null) {
            //Local Handling
            sdk.unregisterCallback(this.stateListener);
            this.initWithConfig(params.toConfig());
        }
    }

    private void setSDK(Alan sdk) {
        this.sdk = sdk;
    }

    /**
     * Resets the one-shot event flags, takes the shared instance through the application context,
     * and clears every SDK callback before registering stateListener. The result is whatever the
     * SDK's own initWithConfig returns.
     */
    public boolean initWithConfig(AlanConfig config) {
        hasMicAllowedEvent = false;
        hasFirstTapEvent = false;
        this.setSDK(Alan.getInstance(getContext().getApplicationContext()));
        sdk.clearCallbacks();
        sdk.registerCallback(stateListener);
        checkAudioPermissions();
        return this.sdk.initWithConfig(config);
    }
    /**
     * Swaps in an instance supplied by the caller. The old instance is deactivated and cleared
     * first, so it stops reporting to this view. The one-shot event flags are left unchanged.
     */
    public void initWithSDK(Alan sdk) {
        if(this.sdk != null) {
            this.sdk.deactivate();
            this.sdk.clearCallbacks();
            this.sdk = null;
        }
        this.setSDK(sdk);
        this.sdk.registerCallback(stateListener);
    }
    @Deprecated
    public boolean initSDK(String key, String projectId, String dialogId, String variableContext) {
        return this.initWithConfig(AlanConfig.builder()
                .setServer(key)
                .setProjectId(projectId)
                .setDialogId(dialogId)
                .setDataObject(variableContext)
                .build());
    }
    @Deprecated
    public boolean initSDK(String key, String projectId, String dialogId) {
        return this.initSDK(key, projectId, dialogId, null);
    }
    @Deprecated
    public boolean initSDK(String projectId, String dialogId) {
        return this.initSDK(null, projectId, dialogId, null);
    }
    @Deprecated
    public boolean initSDK(String projectId) {
        return this.initSDK(null, projectId, null, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(sdk != null) {
            sdk.unregisterCallback(stateListener);
        }
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        stateHandler = new StateHandler(getContext().getApplicationContext(), this, colorManager);

        buttonContainer = findViewById(R.id.container);
        button = findViewById(R.id.button_container);

        buttonXAnimation = new ButtonXAnimation(button);

        hintPanelLeft = findViewById(R.id.hint_panel_left);
        hintTextLeft = findViewById(R.id.hint_text);

        hintPanelRight = findViewById(R.id.hint_panel_right);
        hintTextRight = findViewById(R.id.hint_text_right);

        hintPanelRight.setTag("RIGHT");
        hintPanelLeft.setTag("LEFT");

        // The size-dependent setup waits for onDraw, because width and height are still zero here.
        this.needsInitialLayout = true;
        //Apply 20 units shadow to the button
        setElevation(20);

        setSDK(Alan.getInstance(getContext().getApplicationContext()));
        // updateButtonVisibility reads flags from sdk, so setSDK must run first.
        updateButtonVisibility();
        setupPopup();

        button.setOnTouchListener(new ButtonTouchListener());

        // CONNECTED gives the idle colors and ONLINE. Any other connection state gives the
        // connecting colors and CONNECTING.
        if (sdk.getConnectionState() != ConnectionState.CONNECTED) {
            this.gradientBg.setColors(colorManager.getConnectingColor().getFirstColor(), colorManager.getConnectingColor().getSecondColor());
            this.setState(AlanState.CONNECTING, true);
        } else {
            this.gradientBg.setColors(colorManager.getIdleColor().getFirstColor(), colorManager.getIdleColor().getSecondColor());
            this.setState(AlanState.ONLINE, true);
        }

        // Registered last, after the starting state above has been applied.
        sdk.registerCallback(stateListener);
    }
    /**
     * Only ONLINE is moved to the idle state. Every other state is left as it is.
     */
    void reset() {
        if (this.stateHandler.getState() == AlanState.ONLINE) {
            this.stateHandler.setIdleState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Waiting for both dimensions to be nonzero keeps button.setX from using the view's zero
        // width before the first layout.
        if ((needsInitialLayout && getWidth() > 0 && getHeight() > 0)) {
            int buttonDimension = sdk.getButtonSize();
            this.updateButtonSize(buttonDimension);
            // Starts at the right edge. The delayed stickToEdge() posted by updateButtonSize then
            // picks the side from where the button's center lies.
            button.setX(getWidth() - button.getWidth());

            oldX = button.getX();
            needsInitialLayout = false;
            Map<String, String> customImages = this.sdk.getCustomLogos();
            stateHandler.setCustomLogos(customImages);
            // Permission may already be granted from an earlier run. The flag inside
            // sendMicAllowedEvent keeps the event from being sent twice.
            if (checkAudioPermissions()) {
                sendMicAllowedEvent();
            }
        }

        if (this.stopStick) {
            oldX = button.getX();
            return;
        }
        // Also runs when hints are enabled but no panel has been chosen yet, so the first eligible
        // draw picks one.
        if ((button.getX() != oldX) || (activeHintText == null && showHintPanel)) {
            resetHintPanelState();
            stickToEdge(buttonPosition);
        }
    }

    /**
     * Posts a measure and layout at the view's current measured size and bounds, so the work runs
     * after the current draw pass instead of inside it.
     */
    private void reLayoutChildren(final View view) {
        post(new Runnable() {
            @Override
            public void run() {
                view.measure(MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
        });
    }

    public void setHintPanelVisibility(boolean isVisible) {
        this.showHintPanel = isVisible;
    }

    /**
     * With permission missing, it only requests permission and leaves a no-op pending callback. On
     * grant, the permission listener then deactivates and calls activate; on denial, it shows
     * NO_PERMISSION. The toggle itself happens only when permission is already granted.
     */
    private void toggleAlan() {
        if(sdk == null) return;
        if(!this.checkAudioPermissions()) {
            requestAudioPermissions();
            activateCompletionCallback = new AlanActivateCompletionCallback() {
                @Override
                public void activateResult(boolean active) {}
            };
            return;
        }
        sendMicAllowedEvent();
        sdk.toggle();
        sendFirstTapEvent();
    }

    private boolean checkAudioPermissions() {
        return ContextCompat.checkSelfPermission(AlanButton.this.getContext(),
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Marks the mic request on the SDK, installs a static listener on CheckPermissionsActivity and
     * starts it. The listener acts only if activateCompletionCallback was set, so a bare call just
     * shows the prompt. The prompt client event is sent on every call.
     */
    public void requestAudioPermissions() {
        if(sdk != null) sdk.setMicRequest();
        CheckPermissionsActivity.permissionListener = new PermissionListener() {
            @Override
            public void permissionResult(boolean isGranted) {
                if(activateCompletionCallback != null) {
                    deactivate();
                    if(isGranted) {
                        activate();
                    } else setState(AlanState.NO_PERMISSION, true);
                    activateCompletionCallback.activateResult(isGranted);
                    activateCompletionCallback = null;
                }
            }
        };
        Context context = getContext();
        Intent intent = new Intent(context, CheckPermissionsActivity.class);
        context.startActivity(intent);
        sendMicPermissionPromptEvent();
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. If the chain ends without one, for
     * example at an application context, it returns null.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public boolean performClick() {
        toggleAlan();
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    private void setButtonPosition(float x, float y) {
        button.setX(x);
        buttonContainer.setY(y);
    }

    /**
     * Picks the side by comparing the button's center with half the display width. Example on a
     * 1080 px display with a 150 px button: at x=400 the center is 475, which is below 540, so it
     * goes left; at x=500 the center is 575, so it goes right.
     */
    private void stickToEdge() {
        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        final int SCREEN_WIDTH = displayMetrics.widthPixels;
        if (button.getX() + button.getWidth() / 2 < SCREEN_WIDTH / 2)
            buttonPosition = BUTTON_LEFT;
        else
            buttonPosition = BUTTON_RIGHT;
        stickToEdge(buttonPosition);
    }

    /**
     * Stores the alignment even while stopStick is set, so a later snap uses it. The right edge is
     * this view's own width minus the button width, not the display width.
     */
    private void stickToEdge(int buttonAlign) {
        buttonPosition = buttonAlign;
        if (stopStick) return;
        switch (buttonAlign) {
            case BUTTON_LEFT:
                buttonXAnimation.animate(0);
                break;
            case BUTTON_RIGHT:
                buttonXAnimation.animate(getWidth() - button.getWidth());
                break;
            default:
                AlanLogger.e("Unknown button alignment");
        }
    }

    /**
     * Expects BUTTON_LEFT or BUTTON_RIGHT. Any other value is still stored in buttonPosition and
     * only logged.
     */
    public void setButtonAlign(int buttonAlign) {
        stickToEdge(buttonAlign);
    }

    /**
     * Ignored until an SDK is set. ONLINE also refreshes visibility and hides the hint. If
     * permission is missing while the SDK has a pending mic request, the state shown is
     * NO_PERMISSION instead.
     */
    public void setState(AlanState state) {
        if(sdk == null) return;
        if (state == AlanState.ONLINE) {
            updateButtonVisibility();
            hideHintPanel();
        }
        if(!checkAudioPermissions() && sdk.isMicRequest()) {
            setState(AlanState.NO_PERMISSION, true);
        } else setState(state, false);
    }

    public void setDisconnectedState(){
        this.stateHandler.setDisconnectedState();
    }
    /**
     * Applies the state to StateHandler at once and posts an invalidate, so the redraw runs on the
     * UI thread after the current work finishes.
     */
    public void setState(AlanState state, boolean initialState) {
        stateHandler.setState(state);
        post(new Runnable() {
            @Override
            public void run() {
                AlanButton.this.invalidate();
            }
        });
    }

    public AlanState getState() {
        return stateHandler.getState();
    }

    /**
     * SDK flags decide visibility. A hidden button also forces the hint panel off, and showButton
     * can still refuse while the SDK is not initialised.
     */
    public void updateButtonVisibility() {
        this.showHintPanel = !sdk.isHintPanelHidden();
        this.showAlanButton = !sdk.isButtonHidden();
        if (!showAlanButton){
            hideButton();
            showHintPanel = false;
        } else {
            showButton();
        }
        if (!showHintPanel){
            hideHintPanel();
        } else {
            showHintPanel();
        }
    }

    /**
     * Converts dp to pixels after adding DEFAULT_BUTTON_OFFSET, and rounds by adding 0.5 before
     * truncating. Example: a sum of 70 at density 2.625 gives 183.75 + 0.5, which truncates to 184
     * px.
     */
    private int getButtonSizeWithDimension(int dimension) {
        return (int) ((dimension + AlanPrefs.DEFAULT_BUTTON_OFFSET) * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public void resetButtonSize() {
        updateButtonSize(AlanPrefs.DEFAULT_BUTTON_SIZE);
    }

    /**
     * Makes the button a square of the computed size and keeps the container at least the default
     * size tall. Both hint panels are offset by the button size so they sit beside it. The edge
     * snap is posted 100 ms later on the main looper instead of running now.
     */
    public void updateButtonSize(final int size) {
        int calculatedSize = getButtonSizeWithDimension(size);
        final int minimumSize = getButtonSizeWithDimension(AlanPrefs.DEFAULT_BUTTON_SIZE);

        final View buttonView = findViewById(R.id.button_container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonView.getLayoutParams();
        params.width = calculatedSize;
        params.height = calculatedSize;
        buttonView.setLayoutParams(params);

        final View containerView = findViewById(R.id.container);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        containerParams.height = Math.max(minimumSize, calculatedSize);
        containerView.setLayoutParams(containerParams);

        final View hintPanelLeft = findViewById(R.id.hint_panel_left);
        FrameLayout.LayoutParams hintPanelParamsLeft = (FrameLayout.LayoutParams) hintPanelLeft.getLayoutParams();
        hintPanelParamsLeft.setMarginEnd(calculatedSize);
        hintPanelLeft.setLayoutParams(hintPanelParamsLeft);

        final View hintPanelRight = findViewById(R.id.hint_panel_right);
        FrameLayout.LayoutParams hintPanelParamsRight = (FrameLayout.LayoutParams) hintPanelRight.getLayoutParams();
        hintPanelParamsRight.setMarginStart(calculatedSize);
        hintPanelRight.setLayoutParams(hintPanelParamsRight);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlanButton.this.stickToEdge();
            }
        }, 100);
    }

    public void updateLogos(Map<String, String> customLogos) {
        stateHandler.setCustomLogos(customLogos);
    }

    /**
     * Starts the hide animation only when the panel is fully opaque, then sets the panel to GONE
     * straight away.
     */
    public void hideHintPanel() {
        if (activeHintPanel == null)
            return;
        if (activeHintPanel.getAlpha() == 1) {
            hintHideAnimation.startAnimation();
        }
        if (activeHintPanel.getVisibility() != GONE)
            activeHintPanel.setVisibility(GONE);
    }

    /**
     * Shows only in states other than OFFLINE, CONNECTING and ONLINE. Alpha is restored to 1
     * before the panel is made visible.
     */
    void showHintPanel() {
        AlanState state = stateHandler.getState();
        boolean isUnavailableState = state == AlanState.OFFLINE || state == AlanState.CONNECTING || state == AlanState.ONLINE;
        if (isUnavailableState) return;
        if (activeHintPanel == null) return;
        activeHintPanel.setAlpha(1);
        if (activeHintPanel.getVisibility() != VISIBLE)
            activeHintPanel.setVisibility(VISIBLE);
    }

    /**
     * Records x before the showHintPanel check, so onDraw does not repeat this work for the same
     * position even when hints are off. Below 100 px the button is at the left, so the right-hand
     * panel is used; otherwise the left-hand one. A new hide animation is bound to the chosen
     * panel.
     */
    private void resetHintPanelState() {
        oldX = button.getX();

        if (!showHintPanel) return;
        if (button.getX() < 100) {
            activeHintPanel = hintPanelRight;
            activeHintText = hintTextRight;
        } else {
            activeHintPanel = hintPanelLeft;
            activeHintText = hintTextLeft;
        }
        hintHideAnimation = new HintHideAnimation(activeHintPanel);
        this.reLayoutChildren(this);
    }

    public void hideButton() {
        setVisibility(GONE);
    }

    /**
     * Reports whether hints would be shown: false in OFFLINE, CONNECTING and ONLINE, otherwise the
     * showHintPanel flag. It does not look at the panel view itself.
     */
    public boolean hintPanelVisible() {
        AlanState state = stateHandler.getState();
        boolean isUnavailableState = state == AlanState.OFFLINE || state == AlanState.CONNECTING || state == AlanState.ONLINE;
        if (isUnavailableState) {
            return false;
        }

        return this.showHintPanel;
    }

    /**
     * While the SDK is not initialised, visibility is left as it was.
     */
    public void showButton() {
        if (!sdk.isInited()) {
            Log.w(TAG, "Button is disabled, skipping show");
            return;
        }
        setVisibility(VISIBLE);
    }
    public void disableButton() {
        this.hideButton();
    }

    public Alan getSDK() {
        return sdk;
    }

    /**
     * Ignored when no SDK is set. Otherwise the callback is recorded here and registered on the
     * SDK.
     */
    public void registerCallback(AlanCallback callback) {
        if(this.sdk != null) {
            buttonCallbacks.add(callback);
            this.sdk.registerCallback(callback);
        }
    }
    public void removeCallback(AlanCallback callback) {
        if(this.sdk != null) {
            buttonCallbacks.remove(callback);
            this.sdk.unregisterCallback(callback);
        }
    }
    public void clearCallbacks() {
        // Iterate over a copy, removeCallback modifies the set
        for(AlanCallback callback : new ArrayList<>(buttonCallbacks)) {
            this.removeCallback(callback);
        }
    }
    /**
     * Parks the popup just off the right edge of the display until a drag pulls it in.
     */
    private void setupPopup() {
        buttonPopupBackground = findViewById(R.id.alan_popup_background);
        buttonPopup = findViewById(R.id.alan_popup);
        buttonPopup.setX(displaySize.x);
        buttonPopup.setOnTouchListener(new PopupTouchListener());

        popupXAnimation = new PopupXAnimation(buttonPopup);
        popupAlphaAnimation = new PopupAlphaAnimation(buttonPopupBackground);
    }

    /**
     * Settles the popup after a release. It is skipped when the SDK reports the popup disabled,
     * but proceeds when no SDK is set. On a 1080 px display, FROM_RIGHT closes if x > 756 and
     * opens otherwise, and FROM_LEFT closes if 1080 + x < 324. TO_LEFT and TO_RIGHT always close,
     * and OPEN and CLOSE are left untouched.
     */
    private void setEndPopupPosition() {
        if(sdk != null) {
            if(!sdk.isPopupEnabled()) return;
        }
        switch (popupState) {
            case POPUP_FROM_RIGHT:
                if (buttonPopup.getX() > displaySize.x - displaySize.x * popupThreshold) {
                    popupXAnimation.animate(displaySize.x);
                    popupAlphaAnimation.animate(0f);
                    popupState = POPUP_CLOSE;
                } else {
                    popupXAnimation.animate(0f);
                    popupAlphaAnimation.animate(1f);
                    popupState = POPUP_OPEN;
                }
                break;
            case POPUP_TO_RIGHT:
                popupXAnimation.animate(displaySize.x);
                popupAlphaAnimation.animate(0f);
                popupState = POPUP_CLOSE;
                break;
            case POPUP_FROM_LEFT:
                if (displaySize.x + buttonPopup.getX() < displaySize.x * popupThreshold) {
                    popupXAnimation.animate(-displaySize.x);
                    popupAlphaAnimation.animate(0f);
                    popupState = POPUP_CLOSE;
                } else {
                    popupXAnimation.animate(0f);
                    popupAlphaAnimation.animate(1f);
                    popupState = POPUP_OPEN;
                }
                break;
            case POPUP_TO_LEFT:
                popupXAnimation.animate(-displaySize.x);
                popupAlphaAnimation.animate(0f);
                popupState = POPUP_CLOSE;
                break;
        }
    }

    /**
     * Skipped when the SDK reports the popup disabled, so drags then leave the popup parked.
     */
    private void setPopupPosition(float x, float y) {
        if(sdk != null) {
            if(!sdk.isPopupEnabled()) return;
        }
        buttonPopup.setX(x);
        buttonPopup.setY(y);
    }

    private void setPopupBackgroundAlpha(float alpha) {
        if(sdk != null) {
            if(!sdk.isPopupEnabled()) return;
        }
        buttonPopupBackground.setAlpha(alpha);
    }

    /**
     * Runs on the Timer's own thread once QR_PRESS_TIME has passed. Setting isQrMode stops the
     * later release from counting as a click, and the listener is also called on that thread.
     */
    class QrTimerTask extends TimerTask {
        @Override
        public void run() {
            isQrMode=true;
            AlanLogger.i(TimeUnit.MILLISECONDS.toSeconds(QR_PRESS_TIME)+" seconds passed");
            if(buttonInteractionListener!=null){
                buttonInteractionListener.onQRTime();
            }

        }
    }

    class PopupTouchListener implements OnTouchListener {
        /**
         * Acts only while the popup is open or being swiped, yet consumes every touch. A positive
         * deltaX means the finger moved left, which gives TO_LEFT, and the popup's x becomes
         * -deltaX. A release short of the threshold switches to FROM_*, and the popup then
         * reopens. Example at 1080 px: a 200 px left swipe gives FROM_LEFT, and since 1080 - 200 =
         * 880 ≥ 324 the popup reopens. A 400 px swipe stays TO_LEFT and closes.
         */
        public boolean onTouch(View v, MotionEvent event) {
             if (popupState == POPUP_OPEN || popupState == POPUP_TO_LEFT || popupState == POPUP_TO_RIGHT) {
                float deltaX = startPopupX - event.getRawX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startPopupX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (deltaX > 0) {
                            setPopupBackgroundAlpha(event.getRawX() / (float) displaySize.x);
                            popupState = POPUP_TO_LEFT;
                        } else {
                            setPopupBackgroundAlpha(1f - event.getRawX() / (float) displaySize.x);
                            popupState = POPUP_TO_RIGHT;
                        }
                        setPopupPosition(-deltaX, buttonPopup.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (popupState == POPUP_TO_LEFT && deltaX < displaySize.x * popupThreshold) {
                            popupState = POPUP_FROM_LEFT;
                        } else if (popupState == POPUP_TO_RIGHT && -deltaX < displaySize.x * popupThreshold) {
                            popupState = POPUP_FROM_RIGHT;
                        }
                        setEndPopupPosition();
                        break;
                }
            }
            return true;
        }
    }

    class ButtonTouchListener implements OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Movement under DRAG_THRESHOLD on both axes is ignored, so small finger jitter
                    // still ends as a click.
                    if (!dragState && !(Math.abs(event.getRawX() - startX) >= DRAG_THRESHOLD || Math.abs(event.getRawY() - startY) >= DRAG_THRESHOLD))
                        break;
                    // On the first crossing of the threshold, the popup is parked off-screen on
                    // the button's side and marked FROM_* unless it is already open.
                    if (!dragState && popupState != POPUP_OPEN) {
                        if (buttonPosition == BUTTON_RIGHT) {
                            setPopupPosition(displaySize.x, buttonPopup.getY());
                            popupState = POPUP_FROM_RIGHT;
                        } else {
                            setPopupPosition(-displaySize.x, buttonPopup.getY());
                            popupState = POPUP_FROM_LEFT;
                        }
                    }
                    dragState = true;
                    // Keeps onDraw from snapping the button back while the finger is still moving.
                    stopStick = true;
                    // Subtracting the grab offset keeps the finger on the same point of the
                    // button, clamped to the display. Example: display 1080, button 150, raw x
                    // 1100 and deltaX 20 give min(1080, 930), which is 930.
                    float newX = Math.max(0, Math.min(event.getRawX() - deltaX, displaySize.x - button.getWidth()));
                    float newY = Math.max(0, Math.min(event.getRawY() - deltaY, displaySize.y - button.getHeight()));
                    setButtonPosition(newX, newY);

                    // The popup follows the finger's raw x, and the alpha grows as it moves away
                    // from its edge. Example: coming from the right at raw 270 on 1080 gives alpha
                    // 0.75 and popup x 270.
                    if (popupState == POPUP_FROM_RIGHT) {
                        setPopupBackgroundAlpha(1f - event.getRawX() / (float) displaySize.x);
                        setPopupPosition(event.getRawX(), buttonPopup.getY());
                    } else if (popupState == POPUP_FROM_LEFT) {
                        setPopupBackgroundAlpha(event.getRawX() / (float) displaySize.x);
                        setPopupPosition(-displaySize.x + event.getRawX(), buttonPopup.getY());
                    }
                    clickState = false;
                    // A drag ends the QR hold.
                    qrTimer.cancel();
                    hideHintPanel();
                    break;
                case MotionEvent.ACTION_DOWN:
                    clickState = true;
                    stateHandler.setTouchedState();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    // The offset between the finger and the button origin, kept for the whole
                    // drag.
                    deltaX = event.getRawX() - button.getX();
                    deltaY = event.getRawY() - buttonContainer.getY();
                    qrTimer = new Timer();
                    qrTimerTask = new QrTimerTask();
                    qrTimer.schedule(qrTimerTask, QR_PRESS_TIME);
                    pressStartTime = System.currentTimeMillis();
                    break;
                // A cancelled touch ends like a release that is no tap.
                case MotionEvent.ACTION_CANCEL:
                    clickState = false;
                case MotionEvent.ACTION_UP:
                    // After a drag, edge sticking is restored, the side is chosen from the
                    // button's center and the popup is settled.
                    stateHandler.setUntouchedState();
                    if (dragState) {
                        stopStick = false;
                        stickToEdge();
                        setEndPopupPosition();
                    }
                    if (clickState) {
                        clickState = false;
                        // A hold of 1600 ms that never reached QR mode still ends with no toggle.
                        if (!isQrMode && System.currentTimeMillis() - pressStartTime <= 1500) {
                            performClick();
                        }
                        isQrMode = false;
                    }
                    dragState = false;
                    qrTimer.cancel();
                    break;
            }
            return true;
        }
    }

    /**
     * Sends {"micPermissionPrompt":true}. Unlike the two events below, it is not limited to once,
     * and a JSON failure is only logged.
     */
    private void sendMicPermissionPromptEvent() {
        try {
            JSONObject permissionPromptEvent = new JSONObject();
            permissionPromptEvent.put("micPermissionPrompt", true);

            sendClientEvent(permissionPromptEvent.toString());
            AlanLogger.w("clientEvent \"micPermissionPrompt\" is sent");
        } catch (JSONException ignored) {
            AlanLogger.e("sendMicPermissionPromptEvent - failed to create json");
        }
    }
    /**
     * Sends {"micAllowed":true} at most once until initWithConfig resets the flag.
     */
    private void sendMicAllowedEvent() {
        if (!hasMicAllowedEvent) {
            hasMicAllowedEvent = true;
            try {
                JSONObject micAllowedEvent = new JSONObject();
                micAllowedEvent.put("micAllowed", true);

                sendClientEvent(micAllowedEvent.toString());
                AlanLogger.w("clientEvent \"micAllowed\" is sent");
            } catch (JSONException ignored) {
                AlanLogger.e("sendMicAllowedEvent - failed to create json");
            }
        }
    }

    /**
     * Sends {"firstClick":true} once per configuration, after the first successful toggle.
     */
    private void sendFirstTapEvent() {
        if (!hasFirstTapEvent) {
            hasFirstTapEvent = true;
            try {
                JSONObject firstTapEvent = new JSONObject();
                firstTapEvent.put("firstClick", true);

                sendClientEvent(firstTapEvent.toString());
                AlanLogger.w("clientEvent \"firstClick\" is sent");
            } catch (JSONException ignored) {
                AlanLogger.e("sendFirstTapEvent - failed to create json");
            }
        }
    }

    private void sendClientEvent(String event) {
        this.sdk.sendClientEvent(event);
    }
    @Override
    public void callProjectApi(String name, String argument) {
        this.callProjectApi(name, argument, null);
    }
    @Override
    public void callProjectApi(String name, String argument, ScriptMethodCallback scriptMethodCallback) {
        if(this.sdk != null) this.sdk.callProjectApi(name, argument, scriptMethodCallback);
    }
    @Override
    public void playText(String text, ScriptMethodCallback scriptMethodCallback) {
        if(this.sdk != null) this.sdk.playText(text, scriptMethodCallback);
    }
    @Override
    public void playText(String text) {
        this.playText(text, null);
    }
    @Override
    public void playCommand(String command, ScriptMethodCallback scriptMethodCallback) {
        if(this.sdk != null) this.sdk.playCommand(command, scriptMethodCallback);
    }
    @Override
    public void setVisualState(String visualState) {
        if(this.sdk != null) this.sdk.setVisualState(visualState);
    }
    @Override
    public void activate(final AlanActivateCompletionCallback... alanActivateCompletionCallback) {
        if(!this.checkAudioPermissions()) {
            if(alanActivateCompletionCallback.length > 0) {
                this.activateCompletionCallback = alanActivateCompletionCallback[0];
            } else {
                this.activateCompletionCallback = new AlanActivateCompletionCallback() {
                    @Override
                    public void activateResult(boolean active) {}
                };
            }
            requestAudioPermissions();
            return;
        }
        if(this.sdk != null) {
            this.sdk.activate(alanActivateCompletionCallback);
            if(alanActivateCompletionCallback.length > 0) {
                this.activateCompletionCallback = alanActivateCompletionCallback[0];
                this.activateCompletionCallback.activateResult(true);
                this.activateCompletionCallback = null;
            }
        }
    }
    @Override
    public void deactivate() {
        if(this.sdk != null) {
            this.sdk.deactivate();
        }
    }
    @Override
    public boolean isActive() {
        if(this.sdk == null) return false;
        return this.sdk.alanState == AlanState.LISTEN || this.sdk.alanState == AlanState.PROCESS || this.sdk.alanState == AlanState.REPLY;
    }
}
