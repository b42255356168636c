/*
 * Shows a project map and keeps it in step with socket events. Each marker, note marker, overlay
 * and drawing callback first stores the model in a list, then adds, restyles or removes the
 * matching map object on the UI thread, finding it through an integer tag that holds the model id.
 * Location fixes arrive as local broadcasts from a bound location service: the foreground receiver
 * handles them while the fragment is resumed, and the background receiver after it pauses. Each
 * fix updates the shared user position and runs checkCollision, which can offer a check-in dialog
 * or send a single away warning. googleMap is null until onMapReady, and onMapReady is also where
 * the socket is opened and this fragment is registered as handler, so map drawing starts after
 * that.
 */
package com.misaro.sem.Views.Map;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.misaro.sem.Models.Drawing;
import com.misaro.sem.Models.Marker;
import com.misaro.sem.Models.NoteMarker;
import com.misaro.sem.Models.Overlay;
import com.misaro.sem.Networking.Handlers.CheckInHandler;
import com.misaro.sem.Networking.Handlers.CompletionHandlerCheckIn;
import com.misaro.sem.Networking.Handlers.CompletionHandlerCheckOut;
import com.misaro.sem.Networking.Handlers.CompletionHandlerPush;
import com.misaro.sem.Networking.Handlers.CompletionHandlerUpdate;
import com.misaro.sem.Networking.Handlers.CompletionHandlerWarning;
import com.misaro.sem.Networking.Handlers.DrawingHandler;
import com.misaro.sem.Networking.Handlers.MarkerHandler;
import com.misaro.sem.Networking.Handlers.OverlayHandler;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;
import com.misaro.sem.Views.Map.Briefing.BriefingActivity;
import com.misaro.sem.Views.Map.Briefing.PostBriefingActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Acts as map callback, marker-tap listener and the socket handler for markers, overlays, drawings
 * and check-ins. Every map object created here carries its model id as an Integer tag, and every
 * lookup compares that tag with an incoming id.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, CheckInHandler, MarkerHandler, OverlayHandler, DrawingHandler, GoogleMap.OnMarkerClickListener {
    /**
     * Instance registered for the background broadcast from onPause until onResume or onDestroy
     * unregisters it.
     */
    private BackgroundLocationReceiver backgroundLocationReceiver;
    /**
     * Instance registered for the foreground broadcast between onResume and onPause, so only one
     * of the two receivers handles fixes at a time.
     */
    private ForegroundLocationReceiver foregroundLocationReceiver;
    /**
     * Set in onAttach and cleared in onDetach; the code uses it for runOnUiThread, image loading,
     * dialogs, service binding and broadcast registration.
     */
    private Activity activity;
    private View fragmentView;
    private SocketIOManager socketIOManager;

    private LinearLayout llLocationRestricted;
    private Bundle savedInstanceState;
    /**
     * Kept so checkCollision can see whether a check-in dialog is already showing and not open
     * another one on the next fix.
     */
    private Dialog checkInDialog;
    private boolean dialogOpened;
    /**
     * Captured in onCreateOptionsMenu; it stays null until then, and setCheckOutMenuItem and
     * onCheckInStatus return early while it is null.
     */
    private Menu menu;
    private GoogleMap googleMap;
    /**
     * Fix time in epoch milliseconds of the last location inside the destination radius while
     * checked in. Zero means no such fix yet, which turns the away check off; check-out sets it
     * back to zero.
     */
    private long lastSeenAtPosition;

    // Lists to store views; the models are also read by marker taps on the UI thread
    private List<Marker> markers = new CopyOnWriteArrayList<>();
    /**
     * Map objects for the markers above, added only after the icon bitmap has loaded. A marker
     * whose icon fails, or whose number is null, has a model here but no map object.
     */
    private List<com.google.android.gms.maps.model.Marker> gmsMarkers = new ArrayList<>();

    /**
     * Copy-on-write like markers, so marker taps can read the list while socket callbacks change
     * it.
     */
    private List<NoteMarker> noteMarkers = new CopyOnWriteArrayList<>();
    /**
     * Kept apart from gmsMarkers, so markerChanged and markerDeleted never touch note markers;
     * only onNoteMarkerCheckedOut walks this list.
     */
    private List<com.google.android.gms.maps.model.Marker> gmsNoteMarkers = new ArrayList<>();

    /**
     * Plain ArrayLists; overlayDeleted and drawingDeleted stop iterating right after they remove
     * an item.
     */
    private List<Overlay> overlays = new ArrayList<>();
    private List<GroundOverlay> gmsOverlays = new ArrayList<>();

    private List<Drawing> drawings = new ArrayList<>();
    /**
     * Holds both rectangles and polygons, which is why drawingChanged and drawingDeleted handle
     * those two types in one branch.
     */
    private List<Polygon> polygons = new ArrayList<>();
    private List<Circle> circles = new ArrayList<>();
    private List<Polyline> polylines = new ArrayList<>();

    /**
     * One-shot latch: once an away warning has been sent, no further one goes out until check-out
     * resets this to false.
     */
    private boolean sendAwayWarning = false;

    // Define permissions
    private static final int REQUEST_PERMISSION_LOCATION = 1;
    /**
     * Every entry must be granted for checkPermissions to pass; a request for the whole array
     * carries REQUEST_PERMISSION_LOCATION, and onRequestPermissionsResult matches its result by
     * that code.
     */
    private String[] permissions = new String[]{ permission.ACCESS_FINE_LOCATION };

    // -- A foreground only location service that is bound to activity
    private LocationUpdatesService mService = null;
    /**
     * True only between onServiceConnected and onStop's unbind, so onStop unbinds just when a
     * binding exists.
     */
    private boolean mBound = false;

    // Monitors the state of the connection to the LocationUpdatesService
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mService.requestLocationUpdates();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service is lost unexpectedly, not on a normal unbind, so
            // onStop has to clear mBound itself.
            mService = null;
            mBound = false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;

        inflater.inflate(R.menu.map_menu, menu);
        if (Utils.checkedInAtDestination) {
            menu.findItem(R.id.toggleCheckOut).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both handled items fall through to super, so the method always returns the superclass
        // result and never consumes the event itself.
        switch (item.getItemId()) {
            case R.id.toggleBriefing:
                Intent briefingActivity = new Intent(getContext(), BriefingActivity.class);
                activity.startActivity(briefingActivity);
                break;
            case R.id.toggleCheckOut:
                checkOutTapped();

                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // needed to inflate getOptionsMenu and access it's items

        foregroundLocationReceiver = new ForegroundLocationReceiver();
        backgroundLocationReceiver = new BackgroundLocationReceiver();
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true); // Show option item in this fragment

        this.fragmentView = inflater.inflate(R.layout.fragment_map, container, false);
        this.savedInstanceState = savedInstanceState;

        // Get reference to google MapView and set Callback
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, so googleMap stays null until then; the socket handlers that draw
        // are registered there.
        mapFragment.getMapAsync(this);

        this.llLocationRestricted = fragmentView.findViewById(R.id.llLocationRestricted);

        // The outcome arrives in onRequestPermissionsResult, which binds the location service on a
        // grant; onStart only binds when permission was already there.
        if (!checkPermissions()) {
            requestPermissions(permissions, REQUEST_PERMISSION_LOCATION);
        }

        // Initialize socket connection; it is opened once the map is ready
        socketIOManager = SocketIOManager.getInstance();

        // Subscription state is read once: the employee tag is sent only when push is enabled,
        // while Network.submit receives the enabled flag either way.
        final OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        // Register OneSignal with employee id tag
        if (status.getPermissionStatus().getEnabled())
            OneSignal.sendTag("employee", Utils.user.getId() + "");

        boolean isEnabled = status.getPermissionStatus().getEnabled();
        Network.submit(isEnabled, Utils.user.getId(), new CompletionHandlerPush() {
            @Override
            public void onSuccess() {
                System.out.println("Updated push not allowed");
            }

            @Override
            public void onFailure() {
                System.out.println("Updated push allowed");
            }
        });

        return this.fragmentView;
    }

    @Override
    // Performed after onCreateView & before onResume
    public void onStart() {
        super.onStart();

        // bind to the foreground location service
        if (this.checkPermissions())
            this.activity.bindService(new Intent(this.activity, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        // Swaps receivers without permission no receiver is touched, so no fixes are handled.
        // Unregistering the background receiver before it was ever registered does nothing in
        // LocalBroadcastManager, so the first resume needs no special case.
        if (checkPermissions()) {
            // Take Foreground location
            LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.backgroundLocationReceiver);

            LocalBroadcastManager.getInstance(this.activity).registerReceiver(
                    this.foregroundLocationReceiver,
                    new IntentFilter("com.misaro.sem.views.map.locationupdatesforegroundservice.foreground_broadcast")
            );

            // Hides the restricted-location banner once permission exists, undoing what a denial
            // in onRequestPermissionsResult showed.
            this.llLocationRestricted.setVisibility(View.GONE);
        }

        // Restores the check-out item after returning to the screen, because the flag may have
        // been set while the menu was not visible.
        if (Utils.checkedInAtDestination)
            this.setCheckOutMenuItem(true);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Passes location handling to the background receiver, which updates the server but never
        // opens the check-in dialog.
        if (this.checkPermissions()) {
            LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(foregroundLocationReceiver);

            // Take background location
            LocalBroadcastManager.getInstance(this.activity).registerReceiver(
                    this.backgroundLocationReceiver,
                    new IntentFilter("com.misaro.sem.views.map.locationupdatesforegroundservice.background_broadcast")
            );
        }

        super.onPause();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onStop() {
        // Unbinds only when bound. mService is not cleared here, so onDestroy can still reach the
        // service to stop its updates.
        if (this.mBound) {
            // Unbind from the service.
            this.activity.unbindService(mServiceConnection);
            this.mBound = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops location updates through the last connected service, if one was ever connected.
        if (this.mService != null)
            this.mService.removeLocationUpdates();

        // Registered from onPause on, so it goes here
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.backgroundLocationReceiver);

        if (socketIOManager != null) {
            socketIOManager.closeConnection();
            System.out.println("Closing socket connection");
        }
    }

    // Start receive methods
    // Socket receiver when a marker is placed on the google map
    @Override
    public void markerAdded(final Marker marker) {
        this.markers.add(marker);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (marker.getNumber() != null) {
                    String pinImageSource = Network.ADDRESS + "/icon/background/" + marker.getLabelColor() + "/icon/circle/color/" + marker.getIconColor() + "/" + marker.getNumber();

                    Ion.with(activity).load(pinImageSource)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, final Bitmap bitmap) {
                                    if (bitmap != null) {
                                        // Relies on googleMap being set, which holds because the
                                        // socket handlers are registered in onMapReady after the
                                        // field is assigned.
                                        com.google.android.gms.maps.model.Marker gmsMarker = googleMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(marker.getLatitude(), marker.getLongitude())));

                                        // This id tag is how markerChanged, markerDeleted, the
                                        // check-in callbacks and onMarkerClick find this map
                                        // marker again.
                                        gmsMarker.setTag(marker.getId());
                                        gmsMarkers.add(gmsMarker);

                                        // The fetched icon is drawn at half size with integer
                                        // division: a 96×128 bitmap becomes 48×64, and an odd
                                        // 97-pixel width becomes 48.
                                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                        gmsMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        });
    }

    // Socket receiver when a marker is updated on the google map
    @Override
    public void markerChanged(Marker marker) {
        // Update descriptions Marker
        for (Marker oldMarker : markers) {
            // The incoming marker replaces the stored model, so check-ins and taps use its
            // colours, number and position too.
            if (oldMarker.getId() == marker.getId()) {
                markers.set(markers.indexOf(oldMarker), marker);
            }
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Position moves at once, but the icon is fetched again asynchronously, so the
                // marker may show at its new place with the old icon until the load finishes.
                for (com.google.android.gms.maps.model.Marker gmsMarker : gmsMarkers) {
                    if ((gmsMarker.getTag() instanceof Integer)) {
                        if (((int) gmsMarker.getTag()) == marker.getId()) {
                            gmsMarker.setPosition(new LatLng(marker.getLatitude(), marker.getLongitude()));

                            String pinImageSource = Network.ADDRESS + "/icon/background/" + marker.getLabelColor() + "/icon/circle/color/" + marker.getIconColor() + "/" + marker.getNumber();

                            Ion.with(activity).load(pinImageSource)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, final Bitmap bitmap) {
                                            if (bitmap != null) {
                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                                gmsMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                                            } else {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    // Socket receiver when a marker is deleted from the google map
    @Override
    public void markerDeleted(final int markerId) {
        // Only the first match is removed.
        for (Marker marker: markers) {
            if (marker.getId() == markerId) {
                markers.remove(marker);
                break;
            }
        }

        // Clearing the shared destination stops checkCollision and checkOutTapped from acting on a
        // marker that no longer exists.
        if (Utils.destinationMarker != null) {
            if (Utils.destinationMarker.getId() == markerId) {
                Utils.destinationMarker = null;
            }
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Every map marker with this tag is removed, unlike the model loop above, which
                // stops at the first match.
                for (com.google.android.gms.maps.model.Marker gmsMarker : gmsMarkers) {
                    if ((gmsMarker.getTag() instanceof Integer)) {
                        if (((int) gmsMarker.getTag()) == markerId) {
                            gmsMarker.remove();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void noteMarkerAdded(final NoteMarker noteMarker) {
        this.noteMarkers.add(noteMarker);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String pinImageSource = Network.ADDRESS + "/icon/background/" + noteMarker.getLabelColor() + "/icon/circle/color/" + noteMarker.getIconColor() + "/" + noteMarker.getNumber();

                Ion.with(activity).load(pinImageSource)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, final Bitmap bitmap) {
                                if (bitmap != null) {
                                    com.google.android.gms.maps.model.Marker gmsMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(noteMarker.getLatitude(), noteMarker.getLongitude())));

                                    gmsMarker.setTag(noteMarker.getId());
                                    gmsNoteMarkers.add(gmsMarker);

                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                    gmsMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                                    // Map marker alpha runs from 0 (invisible) to 1 (opaque); a
                                    // transparency of 0.5 draws the note half see-through.
                                    gmsMarker.setAlpha(noteMarker.getTransparency().floatValue());
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
    }

    // Focus the camera on the destination marker
    @Override
    public void destinationMarkerAdded(final Marker marker) {
        if (this.googleMap == null) {
            return;
        }

        if (marker.getLatitude() == null || marker.getLongitude() == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create a cameraUpdate to keep current zoom and change to position
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(marker.getLatitude(), marker.getLongitude()),
                        googleMap.getCameraPosition().zoom
                );

                // update camera position to destinationMarker
                googleMap.animateCamera(cameraUpdate);

                Toasty.info(activity, "You are scheduled at position " + marker.getNumber(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker selectedMarker) {
        if(selectedMarker.getTag() instanceof Integer) {
            final int id = ((int) selectedMarker.getTag());

            for (Marker marker: this.markers) {
                if (marker.getId() == id) {
                    Intent intent = new Intent(getContext(), PostBriefingActivity.class);
                    intent.putExtra("marker", marker);
                    startActivity(intent);
                    return false;
                }
            }

            for (NoteMarker marker: this.noteMarkers) {
                if (marker.getId() == id) {
                    Intent intent = new Intent(getContext(), NoteMarkerActivity.class);
                    intent.putExtra("marker", marker);
                    startActivity(intent);
                    return false;
                }
            }
        }


        return false;
    }

    @Override
    public void overlayAdded(final Overlay overlay) {
        this.overlays.add(overlay);

        final LatLngBounds overlayBounds = new LatLngBounds(
                new LatLng(overlay.getSouthWestLatitude(), overlay.getSouthWestLongitude()),
                new LatLng(overlay.getNorthEastLatitude(), overlay.getNorthEastLongitude())
        );

        // The stored image name is appended to the server's overlay storage path.
        final String imageURL = Network.ADDRESS + "/storage/overlays/" + overlay.getImage();

        Glide.with(activity)
                .asBitmap()
                .load(imageURL)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resource != null) {
                                    GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                            .positionFromBounds(overlayBounds)
                                            .image(BitmapDescriptorFactory.fromBitmap(resource));

                                    GroundOverlay gmsOverlay = googleMap.addGroundOverlay(groundOverlayOptions);

                                    // The overlay id tag is what overlayChanged and overlayDeleted
                                    // match against.
                                    gmsOverlay.setTag(overlay.getId());
                                    gmsOverlays.add(gmsOverlay);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void overlayChanged(final Overlay overlay) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                for (GroundOverlay gmsOverlay : gmsOverlays) {
                    if ((gmsOverlay.getTag() instanceof Integer)) {
                        if (((int) gmsOverlay.getTag()) == overlay.getId()) {
                            gmsOverlay.setPositionFromBounds(new LatLngBounds(
                                    new LatLng(overlay.getSouthWestLatitude(), overlay.getSouthWestLongitude()),
                                    new LatLng(overlay.getNorthEastLatitude(), overlay.getNorthEastLongitude())
                            ));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void overlayDeleted(final int overlayId) {
        // The break is needed: removing inside a for-each and then continuing would throw
        // ConcurrentModificationException.
        for (Overlay overlay: overlays) {
            if (overlay.getId() == overlayId) {
                overlays.remove(overlay);
                break;
            }
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                for (GroundOverlay gmsOverlay : gmsOverlays) {
                    if ((gmsOverlay.getTag() instanceof Integer)) {
                        if (((int) gmsOverlay.getTag()) == overlayId) {
                            gmsOverlay.remove();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void drawingAdded(final Drawing drawing) {
        this.drawings.add(drawing);

        switch (drawing.getType()) {
            case rectangle:
                final PolygonOptions rectangle = Utils.drawRectangle(drawing);

                if (rectangle != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Rectangles are added as polygons, so they end up in the same
                            // polygons list as true polygons.
                            Polygon gmsRectangle = googleMap.addPolygon(rectangle);

                            gmsRectangle.setTag(drawing.getId());
                            polygons.add(gmsRectangle);
                        }
                    });
                }

                break;
            case polyline:
                final PolylineOptions polyline = Utils.drawPolyline(drawing);

                if (polyline != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Polyline gmsPolyline = googleMap.addPolyline(polyline);

                            gmsPolyline.setTag(drawing.getId());
                            polylines.add(gmsPolyline);
                        }
                    });
                }
                break;
            case circle:
                final CircleOptions circle = Utils.drawCircle(drawing);

                if (circle != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Circle gmsCircle = googleMap.addCircle(circle);

                            gmsCircle.setTag(drawing.getId());
                            circles.add(gmsCircle);
                        }
                    });
                }

                break;
            case polygon:
                final PolygonOptions polygon = Utils.drawPolygon(drawing);

                if (polygon != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Polygon gmsPolygon = googleMap.addPolygon(polygon);

                            gmsPolygon.setTag(drawing.getId());
                            polygons.add(gmsPolygon);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void drawingChanged(final Drawing drawing) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                switch (drawing.getType()) {
                    case rectangle:
                    case polygon:
                        for (Polygon gmsPolygon : polygons) {
                            if ((gmsPolygon.getTag() instanceof Integer)) {
                                if (((int) gmsPolygon.getTag()) == drawing.getId()) {
                                    // Color.parseColor throws IllegalArgumentException for text it
                                    // cannot read, so a malformed stroke colour ends this
                                    // runnable.
                                    gmsPolygon.setStrokeColor(Color.parseColor("#" + drawing.getStrokeColor()));
                                    gmsPolygon.setStrokeWidth(drawing.getStrokeWeight());
                                    if (drawing.getFillColor() != null)
                                        gmsPolygon.setFillColor(Color.parseColor("#4D" + drawing.getFillColor()));
                                }
                            }
                        }
                        break;
                    case polyline:
                        for (Polyline polyline : polylines) {
                            if ((polyline.getTag() instanceof Integer)) {
                                if (((int) polyline.getTag()) == drawing.getId()) {
                                    polyline.setColor(Color.parseColor("#" + drawing.getStrokeColor()));
                                    polyline.setWidth(drawing.getStrokeWeight());
                                }
                            }
                        }
                        break;
                    case circle:
                        for (Circle circle : circles) {
                            if ((circle.getTag() instanceof Integer)) {
                                if (((int) circle.getTag()) == drawing.getId()) {
                                    circle.setStrokeColor(Color.parseColor("#" + drawing.getStrokeColor()));
                                    circle.setStrokeWidth(drawing.getStrokeWeight());
                                    if (drawing.getFillColor() != null)
                                        circle.setFillColor(Color.parseColor("#4D" + drawing.getFillColor()));
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void drawingDeleted(final int drawingId) {
        Drawing found = null;

        for (Drawing drawing: drawings) {
            if (drawing.getId() == drawingId) {
                // The break right after remove keeps the ArrayList iterator from being used again
                // after the change.
                drawings.remove(drawing);
                found = drawing;
                break;
            }
        }

        if (found == null)
            return;

        final Drawing finalDrawing = found;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                switch (finalDrawing.getType()) {
                    case rectangle:
                    case polygon:
                        for (Polygon gmsPolygon : polygons) {
                            if ((gmsPolygon.getTag() instanceof Integer)) {
                                if (((int) gmsPolygon.getTag()) == finalDrawing.getId()) {
                                    gmsPolygon.remove();
                                }
                            }
                        }
                        break;
                    case polyline:
                        for (Polyline gmsPolyline : polylines) {
                            if ((gmsPolyline.getTag() instanceof Integer)) {
                                if (((int) gmsPolyline.getTag()) == finalDrawing.getId()) {
                                    gmsPolyline.remove();
                                }
                            }
                        }
                        break;
                    case circle:
                        for (Circle gmsCircle : circles) {
                            if ((gmsCircle.getTag() instanceof Integer)) {
                                if (((int) gmsCircle.getTag()) == finalDrawing.getId()) {
                                    gmsCircle.remove();
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onEmployeeCheckedIn(final int markerId, final String markerColor) {
        Marker foundMarker = null;

        for (Marker marker: this.markers) {
            if (markerId == marker.getId()) {
                marker.setLabelColor(markerColor);
                foundMarker = marker;
            }
        }

        if (foundMarker == null)
            return;

        final Marker marker = foundMarker;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (com.google.android.gms.maps.model.Marker gmsMarker: gmsMarkers) {
                    if (gmsMarker.getTag() instanceof Integer) {
                        if (((int) gmsMarker.getTag()) == markerId) {
                            // Uses the passed colour rather than re-reading the model, though the
                            // loop above has already copied it into the model.
                            String pinImageSource = Network.ADDRESS + "/icon/background/" + markerColor + "/icon/circle/color/" + marker.getIconColor() + "/" + marker.getNumber();

                            Ion.with(activity).load(pinImageSource)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, final Bitmap bitmap) {
                                            if (bitmap != null) {
                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                                gmsMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                                            } else {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onEmployeeCheckedOut(final int markerId, final String markerColor) {
        Marker foundMarker = null;

        for (Marker marker: this.markers) {
            if (markerId == marker.getId()) {
                marker.setLabelColor(markerColor);
                foundMarker = marker;
            }
        }

        if (foundMarker == null)
            return;

        final Marker marker = foundMarker;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (com.google.android.gms.maps.model.Marker gmsMarker: gmsMarkers) {
                    if (gmsMarker.getTag() instanceof Integer) {
                        if (((int) gmsMarker.getTag()) == markerId) {
                            String pinImageSource = Network.ADDRESS + "/icon/background/" + markerColor + "/icon/circle/color/" + marker.getIconColor() + "/" + marker.getNumber();

                            Ion.with(activity).load(pinImageSource)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, final Bitmap bitmap) {
                                            if (bitmap != null) {
                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                                gmsMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                                            } else {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onNoteMarkerCheckedOut(final int markerId, String markerColor) {
        NoteMarker foundMarker = null;

        for (NoteMarker marker: this.noteMarkers) {
            if (markerId == marker.getId()) {
                marker.setLabelColor(markerColor);
                foundMarker = marker;
            }
        }

        if (foundMarker == null)
            return;

        final NoteMarker marker = foundMarker;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (com.google.android.gms.maps.model.Marker gmsMarker: gmsNoteMarkers) {
                    if (gmsMarker.getTag() instanceof Integer) {
                        if (((int) gmsMarker.getTag()) == markerId) {
                            String pinImageSource = Network.ADDRESS + "/icon/background/" + markerColor + "/icon/circle/color/" + marker.getIconColor() + "/" + marker.getNumber();

                            Ion.with(activity).load(pinImageSource)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, final Bitmap bitmap) {
                                            if (bitmap != null) {
                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                                gmsMarker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                                            } else {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs for every location fix. Inside the destination radius it may offer check-in and records
     * when the user was last there; outside it, once the away time has passed, it sends one
     * warning. showCheckIn is true only for foreground fixes, so no dialog is built while the
     * fragment is paused.
     */
    private void checkCollision(final Location location, boolean showCheckIn) {
        if (Utils.destinationMarker == null)
            return;

        if (Utils.user == null) {
            return;
        }

        if (Utils.destinationMarker.getLatitude() == null || Utils.destinationMarker.getLongitude() == null) {
            return;
        }

        // The provider string is only a label on a Location built by hand; the destination's
        // radius is stored as its accuracy so Utils.collision gets both the point and the radius.
        Location destinationLocation = new Location(LocationManager.NETWORK_PROVIDER);
        destinationLocation.setLatitude(Utils.destinationMarker.getLatitude());
        destinationLocation.setLongitude(Utils.destinationMarker.getLongitude());
        destinationLocation.setAccuracy(Utils.destinationMarker.getRadius());

        if (Utils.collision(location, destinationLocation)) {
            if (showCheckIn) {
                // Show check in dialog
                if (!Utils.checkedInAtDestination) {
                    // Skips a new dialog while one is still on screen; without this each fix
                    // inside the radius would stack another check-in dialog.
                    if (checkInDialog == null || !checkInDialog.isShowing())
                        showCheckInDialog(Utils.destinationMarker.getId(), Utils.destinationMarker.getNumber());
                }
            }

            if (Utils.checkedInAtDestination) {
                // Only fixes taken while checked in refresh the timestamp, so the away timer
                // measures time since the last fix inside the radius after check-in.
                lastSeenAtPosition = location.getTime();
            }
        } else {
            if (Utils.checkedInAtDestination) {
                // getAwayTime is multiplied by 60 000, which treats it as minutes: with 5, the
                // limit is 300 000 ms. The fix time and the current clock are both epoch
                // milliseconds, so a last sighting at t sends the warning on the first outside fix
                // at or after t + 300 000.
                if (lastSeenAtPosition != 0 && (System.currentTimeMillis() - lastSeenAtPosition) >=  (Utils.destinationMarker.getAwayTime() * 60 * 1000)){
                    if (!sendAwayWarning) {
                        sendAwayWarning = true;

                        Network.warning(Utils.user.getId(), Utils.project.getId(), new CompletionHandlerWarning() {
                            @Override
                            public void onFailure() {
                                System.out.println("Failed sending away warning");
                            }

                            @Override
                            public void onSuccess() {
                                System.out.println("Succesfully sent away warning");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation, then checks out on the server. Local check-in state is cleared only
     * on success; on failure it is left as it was.
     */
    private void checkOutTapped() {
        if (Utils.destinationMarker == null)
            return;

        if (Utils.user == null) {
            return;
        }

        // Display dialog to user asking to check out
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Check out");
        dialog.setMessage("Are you sure you want to check out?");
        dialog.setCancelable(false);

        // Set positive button
        dialog.setPositiveButton("Check out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Utils.destinationMarker is read again when the button is tapped, not when the
                // dialog opened, so it must still be set then.
                Network.checkOut(Utils.destinationMarker.getId(), Utils.user.getId(), new CompletionHandlerCheckOut() {
                    @Override
                    public void onSuccess(String markerColor) {
                        if (markerColor != null) {
                            try {
                                // The socket call reads the destination id here, before the line
                                // below clears the destination; reversing the order would read a
                                // null marker.
                                socketIOManager.checkOut(Utils.destinationMarker.getId(), markerColor);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            System.out.println("markerColor " + markerColor);
                        }

                        // These resets run on success even without a returned colour, re-arming
                        // the away latch and timer for the next check-in.
                        Utils.checkedInAtDestination = false;
                        Utils.destinationMarker = null;
                        lastSeenAtPosition = 0;
                        sendAwayWarning = false;

                        // Hide the check out menu item
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setCheckOutMenuItem(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        System.out.println("Checking out has failed");
                    }
                });
                // The dialog closes right after the request starts and does not wait for its
                // result.
                dialog.cancel();
            }
        });

        // Set negative button
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Set alert properties
        AlertDialog alert = dialog.create();
        // AlertDialog creates its buttons only after show(), so getButton must come after this
        // call to return the buttons that get recoloured.
        alert.show();

        // Change negative button
        Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.colorNegativeButton));

        // Change positive button
        Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * A new non-cancelable dialog replaces the field on each call, so only its two buttons close
     * it. markerId is captured here, so the check-in goes to the marker that was the destination
     * when the dialog opened.
     */
    private void showCheckInDialog(final int markerId, final String markerNumber){

        checkInDialog = new Dialog(activity, R.style.CheckInDialog);
        checkInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkInDialog.setCancelable(false);
        checkInDialog.setContentView(R.layout.check_in_dialog);
        checkInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set description view
        TextView tvDescription = checkInDialog.findViewById(R.id.tvDescription);
        tvDescription.setText("You are currently at post #" + markerNumber);

        // Add event listener to cancel button
        Button btCancel = checkInDialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInDialog.dismiss();
                // Mark the dialog as not opened
                dialogOpened = false;
            }
        });

        // Add event listener to check in button
        Button btCheckIn = checkInDialog.findViewById(R.id.btCheckIn);
        btCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success it echoes the check-in over the socket when a colour comes back, sets
                // the shared flag and shows the check-out item; the flag then stops checkCollision
                // from offering the dialog again.
                Network.checkIn(markerId, Utils.user.getId(), new CompletionHandlerCheckIn() {
                    @Override
                    public void onSuccess(String markerColor) {
                        if (markerColor != null) {
                            try {
                                socketIOManager.checkIn(markerId, markerColor);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            System.out.println("markerColor " + markerColor);
                        }
                        Utils.checkedInAtDestination = true;

                        // Show the check out menu item
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setCheckOutMenuItem(true);
                            }
                        });

                        checkInDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // 100: already checked in at this marker
                        if (errorCode == 100) {
                            Utils.checkedInAtDestination = true;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCheckOutMenuItem(true);
                                    Toasty.info(activity, "Already checked in at position #" + markerNumber + ". Your shift will continue.", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toasty.error(activity, "Check in is not possible at the moment. Please contact your supervisor", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        checkInDialog.dismiss();
                    }
                });
            }
        });

        this.checkInDialog.show();
        // The window is stretched to fill the screen after show().
        this.checkInDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Touches the menu, so callers run it on the UI thread; returns silently while the menu has
     * not been created or the item is missing.
     */
    private void setCheckOutMenuItem(boolean checkedIn) {
        if (menu == null) // Menu not initiated
            return;

        // Check if item isn't deleted yet
        final MenuItem menuItem = menu.findItem(R.id.toggleCheckOut);
        if (menuItem == null) return;

        // Show or hide the check out item
        menuItem.setVisible(checkedIn);
    }
    // End receive methods

    // Start User Permissions
    private boolean checkPermissions() {
        if(permissions == null){
            return true;
        }

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this.activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the requestCode belongs to location services
        // And if there is at least one grant result
        if (requestCode == REQUEST_PERMISSION_LOCATION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                // bind to the foreground location service
                this.activity.bindService(new Intent(this.activity, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

                // Accepted permissions, set map enabled to show blue dot
                // (onMapReady enables it if the map is not ready yet)
                if (googleMap != null)
                    googleMap.setMyLocationEnabled(true);
            } else {
                // Display the location restricted view (Yes this can happen)
                llLocationRestricted.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(this);
        // Default zoom level
        float zoomLevel = 13.5f;

        // Set latitude & longtitude to project variables and set zoom level
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Utils.project.getLatitude(), Utils.project.getLongitude()), zoomLevel));

        // SLowly zoom to project
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 2000, null);

        // The socket manager is shared, so an existing connection is reused; registration runs on
        // every map-ready call.
        if (!socketIOManager.isConnected()){
            socketIOManager.establishConnection();
        }

        // Register fragments to SocketManager
        socketIOManager.registerMarkerHandler(this);
        socketIOManager.registerOverlayHandler(this);
        socketIOManager.registerDrawingHandler(this);
        socketIOManager.registerCheckInHandler(this);

        // Default UI Settings
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        if (checkPermissions()) {
            // Mark user's location
            googleMap.setMyLocationEnabled(true);

            // Update camera to user's location
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Utils.user.getLatitude(), Utils.user.getLongitude()), googleMap.getCameraPosition().zoom));
        }
    }
    // End User Permissions

    @Override
    public void onCheckInStatus(boolean checkedIn) {
        if (checkedIn) {
			// Show the check out menu item
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (menu == null) // Menu not initiated
                        return;

                    // Check if item isn't deleted yet
                    final MenuItem menuItem = menu.findItem(R.id.toggleCheckOut);
                    if (menuItem == null) return;

                    // Show the check out item
                    menuItem.setVisible(true);
                }
            });
        }
    }

    // region: Handling movements
    // Background location receiver, registered while the fragment is paused
    private class BackgroundLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key has to match the one the location service puts the fix under; a
            // broadcast without it is ignored.
            Location location = intent.getParcelableExtra("com.misaro.sem.views.map.locationupdatesforegroundservice.location");

            if (location == null) {
                return;
            }

            Utils.user.setLatitude(location.getLatitude());
            Utils.user.setLongitude(location.getLongitude());
            Utils.user.setAccuracy(location.getAccuracy());

            //Update current location to webservice
            Network.update(new CompletionHandlerUpdate() {
                @Override
                public void onSuccess() {
                    System.out.println("Location update successful");
                }

                @Override
                public void onFailure() {
                    System.out.println("Location update unsuccessful");
                }
            });

            checkCollision(location, false);
        }
    }

    // Applies when user is on screen
    private class ForegroundLocationReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive new location
            Location location = intent.getParcelableExtra("com.misaro.sem.views.map.locationupdatesforegroundservice.location");

            if (location == null) {
                return;
            }

            Utils.user.setLatitude(location.getLatitude());
            Utils.user.setLongitude(location.getLongitude());
            Utils.user.setAccuracy(location.getAccuracy());

            // Update current location to webservice
            if (socketIOManager.isConnected()) {
                socketIOManager.update();
            }
            checkCollision(location, true);
        }
    }
    // endregion: Handling movements
}
