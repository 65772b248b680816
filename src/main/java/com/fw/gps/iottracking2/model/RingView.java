/*
 * Custom view that paints a translucent disc with a thin opaque outline, both sized from the
 * public radius field and centred horizontally.
 */
package com.fw.gps.iottracking2.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {
    private final Paint paint;
    public double radius;
    private final Context context;

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centre Y reuses half the width, so the drawing assumes a square view.
        float centerX = getWidth() / 2;
        float centerY = centerX;
        int centreR = (int) radius;
        paint.setARGB(64, 66, 97, 180);
        // A stroke as wide as radius, drawn on a circle of radius/2, covers everything from the
        // centre out to radius: with radius 100 the stroke spans 0 to 100, so it looks like a
        // filled disc.
        paint.setStrokeWidth((int) radius);
        canvas.drawCircle(centerX, centerY, centreR / 2, paint);

        paint.setARGB(255, 66, 97, 180);
        paint.setStrokeWidth(2);
        canvas.drawCircle(centerX, centerY, centreR, paint);
        super.onDraw(canvas);
    }

}
