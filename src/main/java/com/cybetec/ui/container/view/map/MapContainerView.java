/*
 * Shows a node's items as pins in a Google map embedded in a FrameLayout. When there are no items
 * it centers on the node's own location, and failing that on the user's first location fix.
 * onMapReady builds one MapObject per item whose location converts, and each MapObject ties a
 * Marker to its item and handles clicks, selection and dynamic focus. Pin bitmaps come from two
 * PinLoaders started in loadContent; each update reaches onPinUpdate, which re-icons every marker.
 * Bounds and camera position live in static fields, so a later view with the same bounds reopens
 * at the camera the user left.
 */
package com.cybetec.ui.container.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeMap;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.device.PermissionsChecker;
import com.cybetec.util.thread.BackgroundThread;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapContainerView extends FrameLayout implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraMoveListener, ILifeCycle, IDynamicFocusView, ILoadContent, PinCallback {
    private static final float DEFAULT_ZOOM = 12;
    private MapView mMapView;
    private UINodeMap mNode;
    private GoogleMap mMap;
    private SimplePageContainer mParent;
    /**
     * Shared by every instance: the bounds the camera was last framed on, compared against new
     * bounds before framing.
     */
    private static LatLngBounds sSavedPosition;
    /**
     * Last camera position recorded by onCameraMove in any instance; restored only when new bounds
     * equal sSavedPosition.
     */
    private static CameraPosition sSavedCameraPosition;
    /**
     * One entry per item whose coordinates converted; items that threw are left out, so indexes
     * need not match mNode.items.
     */
    private List<MapObject> mMapObjects = new ArrayList<>();

    /**
     * Normal and selected pin loaders, both null until loadContent and again after deleteContent;
     * while pinLoader is null markers use default hues.
     */
    private PinLoader pinLoader;
    private PinLoader focusedPinLoader;


    public MapContainerView(Context context, UINodeMap node, SimplePageContainer container) {
        super(context);

        mNode = node;
        mParent = container;

        mMapView = new MapView(context);
        // The MapView gets no saved state and is resumed at once, so it draws without waiting for
        // a host onResume; later pause, resume and delete are forwarded by the lifecycle methods
        // below.
        mMapView.onCreate(null);
        mMapView.getMapAsync(this);
        addView(mMapView);
        mMapView.onResume();

    }

    @Override
    public void loadContent(CreationMonitor monitor, BackgroundThread thread) {
        // Pin pictures come from the first item only and are shared by all markers; with no items
        // nothing loads.
        if(mNode.items.size()>0){
            final UINodeMap.MapItem item = mNode.items.get(0);
            if(item.pin != null)
                pinLoader = new PinLoader(monitor, thread, item.pin, this);
            if(item.focusedPin != null)
                focusedPinLoader = new PinLoader(monitor, thread, item.focusedPin, this);
        }
    }


    @Override
    public void onPinUpdate() {
        invalidateMarkers();
    }

    @Override
    public void deleteContent() {
        if(pinLoader != null) {
            pinLoader.destroy();
            pinLoader = null;
        }
        if(focusedPinLoader != null) {
            focusedPinLoader.destroy();
            focusedPinLoader = null;
        }
    }

    /**
     * Runs on each pin load update so every marker picks up the newest bitmap.
     */
    private void invalidateMarkers(){
        for(MapObject mapObject: mMapObjects)
            mapObject.invalidate();
    }

    @Override
    public void onMapReady(final GoogleMap map){
        mMap = map;

        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // The my-location layer is enabled only if location permission is already granted.
        if(PermissionsChecker.isGranted(getContext(), PermissionsChecker.LOCATION))
            mMap.setMyLocationEnabled(true);

        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.setOnCameraMoveListener(this);

        // Three cases: items get markers framed to their bounds, else a lone node location is
        // centered at DEFAULT_ZOOM, else the camera waits for the first location fix.
        if(mNode.items.size() > 0){
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();


            for (UINodeMap.MapItem item : mNode.items) {
                try {
                    // An item whose location fails to convert is logged and skipped; the others
                    // still get markers.
                    final double[] coordinates = LocationUtils.convertCoordinates(item.location);
                    final LatLng targetPosition = new LatLng(coordinates[0], coordinates[1]);
                    boundsBuilder.include(targetPosition);

                    final Marker marker = mMap.addMarker(new MarkerOptions().position(targetPosition));

                    mMapObjects.add(new MapObject(marker, item));
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // LatLngBounds.Builder.build throws if nothing was included, so framing is skipped when
            // every item failed to convert.
            if(mMapObjects.isEmpty())
                return;
            final LatLngBounds bounds = boundsBuilder.build();
            if(!checkSavedPosition(map, bounds)) {
                // Bounds are fitted to the node rect's width and height with 50 px padding, then a
                // fit closer than DEFAULT_ZOOM is pulled back, so e.g. a lone marker or two very
                // close markers open at zoom 12 rather than the fitted maximum.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mNode.rect.width(), mNode.rect.height(), 50));
                float zoom = map.getCameraPosition().zoom;
                if (zoom > DEFAULT_ZOOM)
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
                // Recording the bounds lets a later view with the same items restore the user's
                // camera instead of refitting.
                sSavedPosition = bounds;
            }
            map.setOnMarkerClickListener(this);

            post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else if(mNode.location!=null){
            final double[] coordinates = LocationUtils.convertCoordinates(mNode.location);
            final LatLng targetPosition = new LatLng(coordinates[0], coordinates[1]);
            // A zero-size bounds around the point lets the saved-position check compare it the
            // same way as item bounds.
            final LatLngBounds bounds = new LatLngBounds(targetPosition, targetPosition);

            if(!checkSavedPosition(map, bounds)) {
                moveToPoint(map, targetPosition, DEFAULT_ZOOM);
                sSavedPosition = bounds;
            }
        } else{
            map.setOnMyLocationChangeListener(this);
            // Clearing the saved bounds makes the next view frame its own camera rather than
            // restore this one.
            sSavedPosition = null;
        }
    }

    /**
     * Restores the saved camera and returns true only when both statics are set and the saved
     * bounds equal these; otherwise the caller frames the camera itself.
     */
    private boolean checkSavedPosition(GoogleMap map, LatLngBounds bounds){
        if(sSavedCameraPosition != null && sSavedPosition != null && sSavedPosition.equals(bounds)){ //position is not changed
            map.moveCamera(CameraUpdateFactory.newCameraPosition(sSavedCameraPosition));
            return true;
        }
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker){
        // Only the clicked marker can become selected, and only if its onClick returns true; every
        // other marker is deselected. Returning true consumes the click, so the map's default
        // marker behavior does not run.
        for(MapObject mapObject: mMapObjects) {
            boolean selected = false;
            if(marker.getId().equals(mapObject.marker.getId())) {
                selected = mapObject.onClick();
            }
            mapObject.setSelected(selected);
        }
        return true;
    }


    @Override
    public void onPause(){
        mMapView.onPause();
    }

    @Override
    public void onResume(){
        mMapView.onResume();
    }

    @Override
    public void onDelete(){
        mMapView.onDestroy();
    }

    @Override
    public void onDynamicFocusChanged(int id){
        for(MapObject mapObject: mMapObjects) {
            mapObject.onDynamicFocusChanged(id);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        if(location != null) {
            final LatLng myPosition = new LatLng(location.getLatitude(), location.getLongitude());
            // This listener is detached after the first fix, so only that fix recenters the map.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    moveToPoint(map, myPosition, DEFAULT_ZOOM);
                    map.setOnMyLocationChangeListener(null);
                }
            });
        }
    }

    private void moveToPoint(GoogleMap map, LatLng point, float defaultZoom){
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, defaultZoom));
    }

    @Override
    public void onCameraMove() {
        // Every move overwrites the shared camera position, so the last move before leaving is
        // what a later view restores.
        if(mMap != null)
            sSavedCameraPosition = mMap.getCameraPosition();
    }




    /**
     * Pairs a marker with its item; the item's selected flag is the marker's selection state and
     * drives its icon.
     */
    private class MapObject implements IDynamicFocusView{
        Marker marker;
        UINodeMap.MapItem data;

        MapObject(Marker marker, UINodeMap.MapItem node){
            this.marker = marker;
            this.data = node;
            // Items already marked selected get the selected icon and a camera pan as soon as
            // their marker is created.
            setSelected(node.selected);
        }

        void setSelected(boolean selected){
            data.selected = selected;
            invalidate();
            if(data.selected) {
                // A selected marker is panned to, keeping the current zoom unless it is below
                // DEFAULT_ZOOM, e.g. zoom 8 becomes 12 and zoom 15 stays 15; detaching the
                // location listener stops a later first fix from moving the camera away.
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap map) {
                        float zoom = map.getCameraPosition().zoom;
                        if(zoom < DEFAULT_ZOOM) zoom = DEFAULT_ZOOM;
                        moveToPoint(map, marker.getPosition(), zoom);
                        map.setOnMyLocationChangeListener(null);
                    }
                });
            }
        }

        /**
         * Returns whether the marker should stay selected: true when the item selects an article
         * or has no action, false after handing off a touch node or opening a linked page. A link
         * of -1 means no link.
         */
        boolean onClick(){

            if(data.commandArticle != null) {
                mParent.getMagContainer().selectArticle(data.id);
            } else if(data.touchNode != null) {
                mParent.getMagContainer().handleTouchNode(data.touchNode);
                return false;
            } else if(data.link != -1){
                mParent.getMagContainer().openPage(data.link, data.id);
                return false;
            }

            return true;
        }

        @Override
        public void onDynamicFocusChanged(int id){
            // Only items with a command article whose dynamic focus id matches react, and their
            // selection follows inFocus.
            if(data.commandArticle != null && data.commandArticle.b.inDynamicFocus != null && data.commandArticle.b.inDynamicFocus.id == id)
                setSelected(data.commandArticle.b.inDynamicFocus.inFocus(mParent));
        }

         void invalidate(){
            BitmapDescriptor icon = null;
            if(pinLoader != null) {
                // The focused pin is used only when the item is selected and a focused loader
                // exists. Until the chosen bitmap has loaded the icon stays null and the marker
                // keeps its current icon.
                Bitmap bitmap = (data.selected && focusedPinLoader != null ? focusedPinLoader : pinLoader).getBitmap();
                if(bitmap != null)
                    icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            } else {
                icon = BitmapDescriptorFactory.defaultMarker(data.selected ? 30f : 210);//HUE_ORANGE  HUE_AZURE
            }
            if(icon!=null)
                marker.setIcon(icon);
        }
    }


    @Override
    public boolean isStaticContent() {
        return true;
    }
}
