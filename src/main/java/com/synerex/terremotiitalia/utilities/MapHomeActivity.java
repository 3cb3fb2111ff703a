/*
 * Shows a map on which the user picks a reference location. The location is kept in default shared
 * preferences as integer microdegrees of latitude and longitude, plus an address text. Once the
 * map is ready, setupMap enables my-location or asks for it, draws a marker for any saved point
 * and frames a fixed latitude/longitude box. The zoom button zooms the current view to level 8.
 * The search button geocodes typed text into up to five choices, and picking one moves the camera
 * there. Both paths end in reverseGeocode, which names the point on a background task, shows it in
 * a toast and saves it through saveLocation, which also moves the marker.
 */
package com.synerex.terremotiitalia.utilities;

import app.quake.QuakeEvent;
import util.DateFormats;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapHomeActivity extends AppCompatActivity {
    private GoogleMap map;
    private MapView mapView = null;
    /**
     * The single home marker; it stays null until addMarkerFromPreferences runs, after which
     * saveLocation moves it rather than adding another.
     */
    Marker marker = null;
    /**
     * Shared by both geocoding tasks: it is set when a progress dialog is cancelled and cleared
     * when a lookup starts, so a result that arrives after a cancel is dropped.
     */
    boolean searchCancelled = false;

    /**
     * Forward geocoding of typed text off the UI thread, with result codes -1 for no geocoder
     * service, -2 for an I/O failure, -3 for no match and 0 for matches found.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Integer> {
        final Geocoder geocoder;

        final ProgressDialog progressDialog;

        /**
         * Display strings, index-aligned with addresses, so the index of the chosen dialog item
         * picks the matching Address.
         */
        String[] addressLines = null;

        List addresses = null;

        GeocodeTask(Geocoder geocoder, ProgressDialog progressDialog) {
            this.geocoder = geocoder;
            this.progressDialog = progressDialog;
        }

        /**
         * Asks for at most five matches for address[0] only, so any extra arguments are ignored;
         * an IOException returns -2 before any labels are built.
         */
        protected Integer geocodeInBackground(String... address) {
            if (!Geocoder.isPresent())
                return -1;
            try {
                this.addresses = this.geocoder.getFromLocationName(address[0], 5);
                this.addressLines = new String[this.addresses.size()];
                for (int i = 0; i < this.addresses.size(); i++)
                    this.addressLines[i] = MapHomeActivity.this.formatAddress((Address)this.addresses.get(i));
            } catch (IOException e) {
                return -2;
            }
            // An empty match list leaves a zero-length array, which maps to -3.
            return (this.addressLines == null || this.addressLines.length == 0) ? -3 : 0;
        }

        /**
         * Runs on the main thread; the progress dialog is dismissed in every case, and each
         * nonzero code ends in a message dialog instead of a choice list.
         */
        protected void showResults(Integer results) {
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            if (MapHomeActivity.this.searchCancelled)
                return;
            if (results == -1)
                DateFormats.showMessageDialog(MapHomeActivity.this, R.string.geocoder_message_title, R.string.geocoder_unavailable);
            if (results == -2)
                DateFormats.showMessageDialog(MapHomeActivity.this, R.string.geocoder_message_title, R.string.geocoder_lookup_failed);
            if (results == -3)
                DateFormats.showMessageDialog(MapHomeActivity.this, R.string.geocoder_message_title, R.string.address_not_found);
            // Item i of the list is addressLines[i], so AddressChoiceListener can index addresses
            // with the same which value.
            if (results == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapHomeActivity.this);
                builder.setTitle("Scegli").setItems(this.addressLines, new AddressChoiceListener());
                builder.create().show();
            }
        }

        /**
         * AsyncTask runs this on a worker thread and hands the returned code to onPostExecute on
         * the main thread.
         */
        @Override
        protected Integer doInBackground(String... params) {
            return geocodeInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResults(result);
        }

        private class AddressChoiceListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                MapHomeActivity.this.moveCameraToAddress((Address)GeocodeTask.this.addresses.get(which));
            }
        }
    }

    /**
     * Divides the stored integers by 1,000,000, so the default 41900000 becomes 41.9 and 12500000
     * becomes 12.5; the snippet falls back to home_marker_snippet when no address text is saved.
     * Needs map to be set.
     */
    private void addMarkerFromPreferences(SharedPreferences settings) {
        // Coordinates are stored as microdegrees
        LatLng latLng = new LatLng((
                settings.getInt(getResources()
                        .getString(R.string.prefQuakeDistanceReferenceLat), 41900000) / 1000000.0F), (
                settings.getInt(getResources()
                        .getString(R.string.prefQuakeDistanceReferenceLng), 12500000) / 1000000.0F));
        this.marker = this.map.addMarker(new MarkerOptions()
                .position(latLng).title(
                        getResources().getString(R.string.home_marker_title))
                .snippet(settings.getString(getString(R.string.prefQuakeDistanceReference), getString(R.string.home_marker_snippet))));
    }

    /**
     * Animates to the address at zoom 8, then reverse-geocodes the same point, which saves it as
     * the new reference; before the map is ready it does nothing.
     */
    final void moveCameraToAddress(Address address) {
        if (this.map != null) {
            LatLng loc = new LatLng(address.getLatitude(), address.getLongitude());
            CameraPosition cp = (
                    new CameraPosition.Builder()).target(loc).zoom(8.0F).build();
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
            reverseGeocode(loc);
        }
    }

    /**
     * Keeps the bearing, tilt and target of the given position and only forces zoom 8; the reverse
     * lookup uses that unchanged target.
     */
    private void zoomToCameraPosition(CameraPosition position) {
        if (this.map != null) {
            CameraPosition wrappedPosition = (new CameraPosition.Builder(position)).zoom(8.0F).build();
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(wrappedPosition));
            LatLng latLng = position.target;
            reverseGeocode(latLng);
        }
    }

    final String formatAddress(Address address) {
        StringBuilder des = new StringBuilder();
        try {
            for (int lineCount = 0; lineCount <= address.getMaxAddressLineIndex(); lineCount++) {
                String line = address.getAddressLine(lineCount);
                des.append(line);
                des.append(" ");
            }
        } catch (Exception exception) {

        }
        return des.toString();
    }

    private void showSearchDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(
                R.string.address_search_title);
        final EditText input;
        alert.setView(input = new EditText(this));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // Empty input starts no search, but whitespace-only text is still sent.
                if (value.length() > 0)
                    searchAddress(value);
            }
        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            // The negative button only closes the dialog.
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.create().show();
    }

    /**
     * Starts a forward lookup in the device locale; the progress dialog can be cancelled, and the
     * task dismisses it when it finishes.
     */
    private void searchAddress(String address) {
        final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Cleared here so that a cancel from an earlier lookup does not hide this one.
        this.searchCancelled = false;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(
                getResources().getString(
                        R.string.address_search_progress));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MapHomeActivity.this.searchCancelled = true;
            }
        });
        progressDialog.show();
        GeocodeTask task = new GeocodeTask(geocoder, progressDialog);
        task.execute(address);
    }

    /**
     * Looks up one address for position and saves the point whether or not a name is found; only a
     * cancelled dialog skips both the toast and the save.
     */
    private void reverseGeocode(final LatLng position) {
        this.searchCancelled = false;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(
                getResources().getString(
                        R.string.address_search_progress));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MapHomeActivity.this.searchCancelled = true;
            }
        });
        progressDialog.show();
        // A local class, so it can read the final position and progressDialog of this call.
        class ReverseGeocodeTask extends AsyncTask<Void, Void, Integer> {
            String resultText = "";

            /**
             * Codes are -1 for no geocoder, -3 for no result, -2 for an I/O failure and 1 for
             * success; only success fills resultText.
             */
            protected Integer geocodeInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(MapHomeActivity.this, Locale.getDefault());
                if (!Geocoder.isPresent())
                    return -1;
                try {
                    List addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                    if (addresses.size() == 0)
                        return -3;
                    Address address = (Address)addresses.get(0);
                    this.resultText = MapHomeActivity.this.formatAddress(address);
                } catch (IOException e) {
                    return -2;
                }
                return 1;
            }

            protected void showResults(Integer results) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (MapHomeActivity.this.searchCancelled)
                    return;
                // Any failure code falls back to raw coordinates, such as "Lat:41.9, Lon:12.5", so
                // a location is still saved.
                if (results != 1)
                    this.resultText = "Lat:" + String.valueOf(position.latitude) + ", Lon:" + String.valueOf(position.longitude);
                Toast.makeText(MapHomeActivity.this, this.resultText, Toast.LENGTH_LONG).show();
                // Runs on the main thread after the toast, so the preferences and the marker are
                // updated there.
                MapHomeActivity.this.saveLocation(position, this.resultText);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return geocodeInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showResults(result);
            }
        }
        ReverseGeocodeTask task = new ReverseGeocodeTask();
        task.execute();
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult. Below API 23, a missing permission
     * leaves my-location off.
     */
    private void setupMap() {
        // Must run after map is assigned, since every later line uses it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
        } else {
            this.map.setMyLocationEnabled(true);
        }
        this.map.getUiSettings().setZoomControlsEnabled(true);
        Resources resources = getResources();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A marker is added only when a latitude is stored. The 0 default, used when nothing has
        // been saved, skips it.
        if (settings.getInt(
                resources.getString(
                        R.string.prefQuakeDistanceReferenceLat), 0) != 0) {
            addMarkerFromPreferences(settings);
        }
        // The start view at zoom 5; moving to it fires the one-shot listener below.
        CameraPosition defaultPosition = (new CameraPosition.Builder()).target(new LatLng(42.0D, 12.0D)).zoom(5.0F).build();
        final LatLngBounds bounds = new LatLngBounds(new LatLng(35.48D, 6.6D), new LatLng(47.1D, 18.6D));
        // On the first camera change, fit the bounds once and then recentre on the saved marker
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            public void onCameraChange(CameraPosition cameraPosition) {
                // Padding 0 fits the box edge to edge; the move to the marker then copies the
                // zoom, tilt and bearing of the position passed to this callback and changes only
                // the target.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                if (marker != null) {
                    CameraPosition targetPosition = (new CameraPosition.Builder(cameraPosition)).target(marker.getPosition()).build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(targetPosition));
                }
                // Without this removal every later pan or zoom would snap the camera back to the
                // box.
                map.setOnCameraChangeListener(null);
            }
        });
        // The listener is registered before this move, so this move is what triggers it.
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(defaultPosition));
    }

    private void zoomInCamera() {
        if (this.map != null) {
            CameraPosition position = this.map.getCameraPosition();
            zoomToCameraPosition(position);
        }
    }

    /**
     * Stores degrees times 1,000,000, truncated toward zero, so 41.912345 becomes 41912345, which
     * addMarkerFromPreferences divides back.
     */
    private void saveLocation(LatLng latLng, String address) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEdit = settings.edit();
        prefEdit.putInt(getString(R.string.prefQuakeDistanceReferenceLat), (int)(latLng.latitude * 1000000.0D));
        prefEdit.putInt(getString(R.string.prefQuakeDistanceReferenceLng), (int)(latLng.longitude * 1000000.0D));
        // Terremoti.lastLocation is static state shared outside this activity; it is created on
        // first use.
        if (Terremoti.lastLocation == null)
            Terremoti.lastLocation = new Location("");
        Terremoti.lastLocation.setLatitude(latLng.latitude);
        Terremoti.lastLocation.setLongitude(latLng.longitude);
        // Terremoti.lastLocation already holds the new point when this is called, but the
        // preference edits are not yet committed.
        QuakeEvent.updateDistancesInBackground(this, true);
        prefEdit.putString(getString(R.string.prefQuakeDistanceReference), address);
        // commit writes synchronously; addMarkerFromPreferences below reads these values, so the
        // write must come first.
        prefEdit.commit();
        // An existing marker is moved and relabelled instead of adding a second one.
        if (this.marker != null) {
            this.marker.setPosition(latLng);
            this.marker.setSnippet(address);
            this.marker.showInfoWindow();
        } else {
            addMarkerFromPreferences(settings);
        }
    }

    /**
     * Called from onMapReady; map stays null until then, which the null checks in other methods
     * guard against.
     */
    private void onMapLoaded(GoogleMap googleMap) {
        this.map = googleMap;
        setupMap();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_home);
        this.mapView = (MapView)findViewById(R.id.map_home_view);
        // The MapView must get the activity's lifecycle calls, starting with onCreate here and
        // forwarded in the overrides below.
        this.mapView.onCreate(savedInstanceState);
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap map) {
                MapHomeActivity.this.onMapLoaded(map);
            }
        });
        Button zoomInButton = (Button)findViewById(R.id.zoom_camera_button);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MapHomeActivity.this.zoomInCamera();
            }
        });
        Button searchButton = (Button)findViewById(R.id.search_address_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MapHomeActivity.this.showSearchDialog();
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null)
            this.mapView.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null)
            this.mapView.onLowMemory();
    }

    public void onPause() {
        super.onPause();
        if (this.mapView != null)
            this.mapView.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Turns on my-location only when request 1 is granted and the map exists; a grant that
            // arrives before onMapReady does nothing here, and setupMap then finds the permission
            // itself.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.map != null &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                this.map.setMyLocationEnabled(true);
                return;
            }
            return;
        }
        // Other request codes go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        if (this.mapView != null)
            this.mapView.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView keep its own state in the same bundle that onCreate later passes back
        // to it.
        if (this.mapView != null)
            this.mapView.onSaveInstanceState(outState);
    }
}
