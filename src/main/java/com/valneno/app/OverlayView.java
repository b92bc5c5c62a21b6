/*
 * Covers its area with a half-transparent black layer and, depending on the shape set through
 * setShape, clears a centred hole through it. The holes are a wide rectangle for "passport", a
 * tall one for "visa", a circle for "face" and a smaller rectangle for "fingerprint". The hole is
 * drawn with a CLEAR-mode paint, which needs the software layer set in init.
 */
package com.valneno.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OverlayView extends View {
    private Paint eraser;
    private String shape;

    public OverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Required for PorterDuff.Mode.CLEAR to work correctly
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        eraser = new Paint();
        // CLEAR mode zeroes every pixel under the drawn shape, turning that part of the dark layer
        // fully transparent.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setColor(Color.TRANSPARENT);
    }

    public void setShape(String shape) {
        this.shape = shape;
        // Requests a redraw so a new shape shows immediately.
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.argb(128, 0, 0, 0)); // Semi-transparent overlay

        // With no shape set, or an unknown one, only the dark layer is drawn.
        if (shape == null) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (shape.equals("passport")) {
            // Create a blank page for the passport photo page
            float passportWidth = viewWidth * 0.8f;
            // For a 1000-pixel-wide view this gives an 800 x 560 hole starting at x = 100.
            float passportHeight = passportWidth * 0.7f;
            float left = (viewWidth - passportWidth) / 2;
            float top = (viewHeight - passportHeight) / 2;
            canvas.drawRect(left, top, left + passportWidth, top + passportHeight, eraser);

        } else if (shape.equals("visa")) {
            // Create a blank page for the visa
            float visaWidth = viewWidth * 0.9f;
            // For a 1000-pixel-wide view the hole is 900 x 1260. If the view is shorter than that,
            // top becomes negative and the hole is clipped.
            float visaHeight = visaWidth * 1.4f;
            float left = (viewWidth - visaWidth) / 2;
            float top = (viewHeight - visaHeight) / 2;
            canvas.drawRect(left, top, left + visaWidth, top + visaHeight, eraser);

        } else if (shape.equals("face")) {
            // Circle centered in the view
            float radius = viewWidth * 0.4f;
            float centerX = viewWidth / 2f;
            float centerY = viewHeight / 2f;
            canvas.drawCircle(centerX, centerY, radius, eraser);
        } else if (shape.equals("fingerprint")) {
            // Create a rectangular hole for the fingerprint
            float fingerprintWidth = viewWidth * 0.6f;
            // For a 1000-pixel-wide view this gives a 600 x 480 hole.
            float fingerprintHeight = fingerprintWidth * 0.8f;
            float left = (viewWidth - fingerprintWidth) / 2;
            float top = (viewHeight - fingerprintHeight) / 2;
            canvas.drawRect(left, top, left + fingerprintWidth, top + fingerprintHeight, eraser);

        }
    }
}
