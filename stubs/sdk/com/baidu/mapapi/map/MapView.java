// Stand-in for Baidu's map SDK (not served by any registry here): the map's view, a plain panel that draws no
// map but keeps the views added to it where their positions fall on the map, and passes taps to the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    final BaiduMap map;
    private boolean scaleControl;
    private boolean zoomControls = true;
    private float downX, downY;

    public MapView(Context context) {
        super(context);
        map = new BaiduMap(this);
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /** A child in map mode goes where its position falls: align x 4 centres it, y 16 puts its bottom, 32 its middle on the point. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = 0;
            int top = 0;
            if (child.getLayoutParams() instanceof MapViewLayoutParams) {
                MapViewLayoutParams params = (MapViewLayoutParams) child.getLayoutParams();
                Point point = map.toScreen(params.position);
                left = params.alignX == 4 ? point.x - width / 2 : point.x;
                top = params.alignY == 16 ? point.y - height : params.alignY == 32 ? point.y - height / 2 : point.y;
                top += params.yOffset;
            }
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                map.tap(event.getX(), event.getY());
            }
        }
        return true;
    }
}
