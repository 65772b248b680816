// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has): a marker, shown as its image on the map's panel.
package com.google.android.gms.maps.model;

import android.graphics.PointF;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final ImageView view;
    private LatLng position;
    private String title;
    private final float anchorU;
    private final float anchorV;
    private final float infoWindowAnchorU;
    private final float infoWindowAnchorV;

    /** The stand-in's own: the map shows the marker as an image on its panel, tagged with the marker. */
    public Marker(GoogleMap map, ImageView view, MarkerOptions options) {
        this.map = map;
        this.view = view;
        position = options.position;
        title = options.title;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        infoWindowAnchorU = options.infoWindowAnchorU;
        infoWindowAnchorV = options.infoWindowAnchorV;
        view.setTag(this);
        view.setRotation(options.rotation);
        setIcon(options.icon);
    }

    public void remove() {
        hideInfoWindow();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.place(this);
    }

    /** Degrees clockwise, about the anchor. */
    public void setRotation(float rotation) {
        view.setRotation(rotation);
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setImageBitmap(icon.getBitmap(view.getResources()));
        view.setPivotX(anchorU * view.getDrawable().getIntrinsicWidth());
        view.setPivotY(anchorV * view.getDrawable().getIntrinsicHeight());
        map.place(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    /**
     * The stand-in's own: puts the image's anchor on the given point of the panel and answers the point
     * the info window's bottom centre goes to.
     */
    public PointF place(PointF at) {
        int width = view.getDrawable().getIntrinsicWidth();
        int height = view.getDrawable().getIntrinsicHeight();
        view.setTranslationX(at.x - anchorU * width);
        view.setTranslationY(at.y - anchorV * height);
        return new PointF(view.getTranslationX() + infoWindowAnchorU * width, view.getTranslationY() + infoWindowAnchorV * height);
    }
}
