/*
 * Collects touch movements into one Path and draws it with an 8-pixel black stroke over a white
 * background; getSignatureBitmap renders the same view into a bitmap of its current size.
 */
package com.valneno.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A pad that the customer signs on with a finger: the strokes are drawn dark on a light background.
 */
public class SignatureView extends View {
    /**
     * Holds every stroke drawn so far; nothing resets it, so later strokes add to earlier ones.
     */
    private final Path path = new Path();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(8f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger going down starts a new stroke at that point. Every other action, including the
        // final lift, extends the current stroke with a straight line to the event's position.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, ink);
    }

    public Bitmap getSignatureBitmap() {
        // Uses the view's laid-out width and height, so it must be called after layout.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
