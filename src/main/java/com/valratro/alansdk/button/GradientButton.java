/*
 * Draws a circle sized to the smaller side of the view and fills it with a linear gradient from
 * the top-left corner to the bottom-right corner. The gradient's end point is fixed to the view's
 * size, so the shader is rebuilt whenever the colours or the size change.
 */
package com.valratro.alansdk.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round body of the Alan button, filled with a diagonal gradient of two colours.
 */
public class GradientButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int firstColor;
    private int secondColor;

    public GradientButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int firstColor, int secondColor) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        updateShader();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The old shader ends at the old corner, so a resize needs a new one.
        updateShader();
    }

    private void updateShader() {
        // Before layout, the width and height are 0, so the gradient has no extent until
        // onSizeChanged runs.
        paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), firstColor, secondColor, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 120 x 100 view gets a circle of radius 50 centred at (60, 50).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
