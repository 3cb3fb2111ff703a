/*
 * Shows earthquakes from the app's content provider on a Google Map inside a fragment, along with
 * range rings for a selected quake, optional fault-line layers read from raw coordinate resources,
 * an image overlay and a settings dialog. onCreateView first builds the icon generators and circle
 * bitmaps. getMapAsync then hands the map to setUpMap, which configures it and starts
 * QuakeListTask. loadQuakes queries the provider on a background thread, and addQuake posts each
 * marker creation to the UI thread. Circle markers, label markers and sequence labels are tracked
 * in shared maps and lists; quakeMarkers and sequenceMarkers are guarded by synchronized blocks
 * because background tasks read and clear them, and every removal goes through the removedOverlays
 * queue, which posts each removal to the UI thread.
 */
package com.synerex.terremotiitalia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.quake.QuakeEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.synerex.terremotiitalia.database.TerremotiProvider;
import com.synerex.terremotiitalia.utilities.ScaleBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Pattern;

import quakes.feed.EarthquakeFeed;
import util.DateFormats;

/**
 * Work done in AsyncTask background threads reaches the map through runOnUiThread, because Google
 * Maps objects must be created, changed and removed on the main thread. Several of the collections
 * below are touched both from the main thread and from background tasks.
 */
public class QuakeMapFragment extends Fragment
{	
	
	/**
	 * Null until the MapView's ready callback passes it to setUpMap; methods that add or remove
	 * map objects either check it first or rely on the map being ready.
	 */
	public GoogleMap	map;							//Google Map subject to wrapping
	/**
	 * Set by addQuakeMarker or addSequenceMarker when creating a marker throws. loadQuakes clears
	 * it when it starts; if it finds it set after the cursor loop, it resets it and shows a
	 * low-memory toast.
	 */
	boolean loadFailed							= false;	//previous map loading failed
	private View rootView						= null;		//parent view
	private MapView mapView						= null;		//map view
	
	/**
	 * buildPrimaryBitmaps fills primaryBitmaps with secondaryColor on satellite and hybrid maps
	 * and with primaryColor on normal and terrain maps, so each constant sets the circle colour
	 * for one group of map types; onCreateView always starts with primaryColor.
	 */
	private static int primaryColor				= 0xFFFFAE5F;
	private static int secondaryColor			= 0xFFFFAE5F;
	
	/**
	 * Label markers are stored under rowId and circle markers under -1 - rowId, so both share
	 * this map without meeting, as row ids are not negative. Access is
	 * synchronized because background tasks read and clear it.
	 */
	HashMap quakeMarkers						= null;		//map from event_id to marlers
	/**
	 * Keyed by the map-assigned id string of each label marker and holding QuakeMarkerInfo; the
	 * marker-click and info-window listeners use it to get the magnitude and database row id of a
	 * tapped label.
	 */
	HashMap markerInfos							= null;		//map from marker id to magnitude and event id
	/**
	 * Keyed by the id string of each circle marker (title "blue") and holding BlueMarkerInfo,
	 * whose event time lets refreshMarkerIcon recompute age colours without going back to the
	 * database.
	 */
	HashMap blueMarkerInfos						= null;
	/**
	 * Enlarged red circle drawn by selectQuake over the tapped quake; selectQuake removes the
	 * previous one directly, while clearSelection queues it for removal.
	 */
	Marker selectedMarker						= null;		//selected marker, first of two
	Marker selectedLabelMarker					= null;		//label related to selected marker
	/**
	 * Kept together with focusMagnitude so redrawFocusRings can draw the rings again when the
	 * range-ring setting is switched back on.
	 */
	Marker focusMarker							= null;		//marker focused for rings
	Marker homeMarker							= null;
	float focusMagnitude						= 0;
	/**
	 * Circles and their intensity-number markers from drawRangeRings; clearRangeRings moves both
	 * into removedOverlays before any new set is drawn.
	 */
	ArrayList rangeCircles						= null;		//rings for individual quake
	ArrayList rangeMarkers						= null;		//numeric lavels for ring
	/**
	 * Numbered sequence labels; every access is wrapped in synchronized (sequenceMarkers) because
	 * both background loads and UI-thread marker creation touch it.
	 */
	ArrayList sequenceMarkers					= null;		//temporary sequence markers
	/**
	 * Queue of Marker and Circle objects waiting to be removed; the clear methods fill it, and
	 * removeQueuedOverlays posts one removal per marker or circle to the UI thread and then
	 * empties it.
	 */
	ArrayList removedOverlays					= null;
	/**
	 * addQuake adds indexStep to eventIndex for each event inside visibleBounds. loadQuakes resets
	 * them to 0 and 1 before its cursor loop, so the first visible event is numbered 1, the next
	 * 2, and so on.
	 */
	int indexStep								= 1;		//step for index sequence
	int eventIndex;									//first index for index sequence
	/**
	 * Region currently shown on screen, updated by the camera listeners; while it is still null,
	 * addQuake gives every event index 0.
	 */
	LatLngBounds visibleBounds					= null;
	/**
	 * Whether numbered sequence labels are drawn; read from preferences at the end of loadQuakes
	 * and set directly by the settings dialog.
	 */
	boolean showSequence						= false;
	/**
	 * Count of running tasks for the shared progress bar; beginTask shows the bar when the count
	 * leaves zero and endTask hides it.
	 */
	int pendingTasks							= 0;		//number of async tasks running
	/**
	 * Index n holds a circle built with size n + 1, chosen by the quake's magnitude rounded and
	 * clamped to 0..9. secondaryBitmaps uses the same sizes in solid red for the selected quake.
	 */
	private Bitmap[] primaryBitmaps;				//Google Map marker for regular quakes
	private Bitmap[] secondaryBitmaps;				//marker for selected quake
	ArrayList lowPolylines						= null;		//low-res faults
	ArrayList zonePolygons						= null;		//area embedded for low-res faults
	/**
	 * Entries 0 to 2 track the low-resolution fault group and are always set or cleared together;
	 * entry 3 tracks the high-resolution lines. FaultLayerTask skips a group already flagged as
	 * loaded, and clearLayer resets the flags.
	 */
	boolean[] layerLoaded						= {false, false, false, false};
	ArrayList highPolylines						= null;
	GroundOverlay italyOverlay					= null;		//image overlay
	SeekBar transparencySeekBar					= null;
	Button legendButton							= null;
	Button detailsButton						= null;
	/**
	 * Reference time for age colours: a marker's age in whole days is measured from this instant,
	 * not from when the icon is drawn. The field is replaced only when auto-refresh is switched
	 * on.
	 */
	Calendar calendar							= Calendar.getInstance();
	/**
	 * Indexed by event age in days: an age of 0 days uses the first colour and any age of 7 days
	 * or more uses the last, as clamped in addQuakeMarker and refreshMarkerIcon.
	 */
	int[] magnitudeColors						= {(0xFFFF0000), (0xFFFF8000), (0xFFFFFF00), (0xFF00FF00), (0xFF00FFFF), (0xFF0000FF), (0xFFFF00FF), (0xFF808080)};
	ScaleBar scaleBar							= null;

	//range ring radii in km
	final static int[] circleRadiusKm 			= {1, 2, 3, 3, 4, 5, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20, 
													22, 24, 26, 28, 31, 33, 36, 38, 41, 44, 47, 51, 54, 58, 62, 66, 70, 74, 79,
													83, 88, 93, 98, 104, 109, 115, 120, 126, 132, 139, 145, 151, 158, 164, 171,
													178, 185, 192, 199, 207, 214, 221, 229, 237, 244, 252, 260, 268, 276, 284,
													292, 301, 309, 317, 326, 334, 343, 352, 360, 369, 378, 387, 396, 404, 413,
													422, 432, 441, 450, 459, 468, 477, 487, 496, 505, 515, 524, 534, 543, 553,
													562, 572, 582, 591};

	/**
	 * Positions must match the order of R.array.mapTypes and of the four map-type radio buttons in
	 * showSettingsDialog, since applyMapType turns a name's position in that array into an index
	 * here.
	 */
	final static int[] mapTypeIndexes	= {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN,
											GoogleMap.MAP_TYPE_HYBRID};

	
	IconGenerator plainIcon						= null;		//standard marker
	IconGenerator smallIcon						= null;		//small label
	IconGenerator redIcon 						= null;		//red label with numbers for range markers
	IconGenerator sequenceIcon 					= null;		//labels for sequence
	IconGenerator blueIcon	 					= null;		//blue marker for index view
	IconGenerator yellowIcon					= null;		//marker with yellow numbers
	IconGenerator cyanIcon						= null;
	/**
	 * Icon used for each quake's magnitude label in addQuakeMarker; selectIcon picks it from the
	 * view setting and the map type.
	 */
	IconGenerator currentIcon					= null;		//selected icon
	IconGenerator largeIcon						= null;		//large label
	/**
	 * Icon for the label drawn by selectQuake; changeMapType switches it to the large text on
	 * satellite and hybrid maps and back to the small text on normal and terrain maps.
	 */
	IconGenerator labelIcon						= null;		//text of markers for individual quakes
	
	/**
	 * Screen density relative to 160 dpi, used to scale the circle bitmaps; onCreateView raises
	 * values below 1 to 1.
	 */
	private float	density						= 1.f;
	

	/**
	 * Registers this fragment with the pager adapter, builds every IconGenerator and circle
	 * bitmap, inflates the layout and asks for the map asynchronously. The marker collections are
	 * created only on the first call, so a recreated view keeps them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inizializza coordinamento tra due fragment di UI
		if (Terremoti.instance != null && Terremoti.instance.pagerAdapter != null)
			Terremoti.instance.pagerAdapter.mapFragment = this;
		
		//Costruzione marker normale
		plainIcon = new IconGenerator(getActivity());
		// A null background drops IconGenerator's default bubble so only the inflated layout
		// appears; each icon below repeats this pattern with zero padding.
		plainIcon.setBackground(null);
		LayoutInflater li = (LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = li.inflate(
			R.layout.plain_marker_view, null, false);
		plainIcon.setContentView(inflatedView);
		plainIcon.setContentPadding(0,0,0,0);

		// Blue marker
		blueIcon = new IconGenerator(getActivity());
		blueIcon.setBackground(null);
		inflatedView = li.inflate(R.layout.text_marker_view, null, false);
		// IconGenerator writes makeIcon's text into the TextView with id amu_text, so colouring
		// that view sets the text colour of every label this generator makes.
		TextView bluTv = (TextView)inflatedView.findViewById(R.id.amu_text);
		bluTv.setTextColor(0xFF0000FF);
		blueIcon.setContentView(inflatedView);
		blueIcon.setContentPadding(0,0,0,0);
		cyanIcon = new IconGenerator(getActivity());
		cyanIcon.setBackground(null);
		inflatedView = li.inflate(R.layout.cyan_marker_view, null, false);
		bluTv = (TextView)inflatedView.findViewById(R.id.amu_text);
		bluTv.setTextColor(0xFF00FFFF);
		cyanIcon.setContentView(inflatedView);
		cyanIcon.setContentPadding(0,0,0,0);
		yellowIcon = new IconGenerator(getActivity());
		yellowIcon.setBackground(null);
		inflatedView = li.inflate(R.layout.text_marker_view, null, false);
		bluTv = (TextView)inflatedView.findViewById(R.id.amu_text);
		bluTv.setTextColor(0xFFFFFF00);
		yellowIcon.setContentView(inflatedView);
		yellowIcon.setContentPadding(0,0,0,0);
		// Plain labels are the default until selectIcon runs from changeMapType, QuakeListTask or
		// the settings dialog.
		currentIcon = plainIcon;


		//small marker
		smallIcon = new IconGenerator(getActivity());
		smallIcon.setBackground(null);
		inflatedView = li.inflate(
			R.layout.small_marker_view, null, false);
		smallIcon.setContentView(inflatedView);
		smallIcon.setContentPadding(0,0,0,0);

		//large marker text
		largeIcon = new IconGenerator(getActivity());
		largeIcon.setBackground(null);
		inflatedView = li.inflate(
			R.layout.large_marker_view, null, false);		
		largeIcon.setContentView(inflatedView);
		largeIcon.setContentPadding(0,0,0,0);
		labelIcon = smallIcon;
		
		//red marker for circle ranges
		redIcon = new IconGenerator(getActivity());
		redIcon.setBackground(null);
		inflatedView = li.inflate(
			R.layout.red_marker_view, null, false);
		redIcon.setContentView(inflatedView);
		redIcon.setContentPadding(0,0,0,0);

		//sequence marker
		sequenceIcon = new IconGenerator(getActivity());
		sequenceIcon.setBackground(null);
		inflatedView = li.inflate(
			R.layout.sequence_marker_view, null, false);
		sequenceIcon.setContentView(inflatedView);
		sequenceIcon.setContentPadding(0,0,0,0);
		
		//mappe di marker
		if (quakeMarkers == null)
		{
			quakeMarkers = new HashMap();			
			markerInfos = new HashMap();
			blueMarkerInfos = new HashMap();
			rangeCircles = new ArrayList();
			rangeMarkers = new ArrayList();
			lowPolylines = new ArrayList();
			zonePolygons = new ArrayList();
			highPolylines = new ArrayList();
			sequenceMarkers = new ArrayList();
			removedOverlays = new ArrayList();
		}

		//Costruisce il fragment che contiene la mappa
		rootView = inflater.inflate(R.layout.map_layout,container,false);

        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) rootView.findViewById(R.id.mapV);
        // MapView needs its onCreate call before getMapAsync; a NullPointerException thrown here
        // is caught and ignored, so the rest of the setup still runs.
        try
        {
        	mapView.onCreate(savedInstanceState);
        }catch (NullPointerException e)
        {
        	
        }
        
        // Asynchronously get GoogleMap when it's available
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Runs on the main thread once the map is ready; all drawing on the map starts
                // from here.
                setUpMap(googleMap);
            }
        });
        
        // Structures for marker icons
        //density
        density = getResources().getDisplayMetrics().density; //that's the density of the device screen relative to 160dpi
        // Example: a density of 0.75 is raised to 1, so the smallest circle is still (1 + 1) × 1 ×
        // 2 = 4 pixels, made odd to 5.
        if (density < 1.f)
        	density = 1.f;
        //create array of marker bitmaps
        primaryBitmaps = new Bitmap[10];
        secondaryBitmaps = new Bitmap[10];
        for (int idx = 0; idx < 10; ++idx)
        {
        	primaryBitmaps[idx] = createCircleBitmap(idx + 1, primaryColor);
        	secondaryBitmaps[idx] = createCircleBitmap(idx + 1, 0xFFFF0000);
        }

        //Finestra con impostazioni
        final ImageView settingsIc = (ImageView)rootView.findViewById(R.id.settingsIc);
        settingsIc.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				showSettingsDialog();
			}
		});
        
        //creazione del seekbar
        transparencySeekBar = (SeekBar)rootView.findViewById(R.id.transparencySeekBar);
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress,
					boolean fromUser)
			{
				// The change is posted through runOnUiThread before it touches the overlay;
				// setOverlayTransparency ignores it while no overlay exists.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setOverlayTransparency(progress);
					}
				});
			}
        	
		});
        
        //creazione bottone di legenda
        legendButton = (Button)rootView.findViewById(R.id.legendButton);
        // Both buttons start half transparent so they do not cover the map. Each opens a dialog
        // with its own layout and a close button whose handler does nothing, which simply lets the
        // dialog close.
        legendButton.setAlpha(0.5f);
        legendButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(View.inflate(getActivity(), R.layout.map_legend, null));
				builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{}
				});
				builder.show();				
			}
		});

        //bottone di dettaglio auto-refresh
        detailsButton = (Button)rootView.findViewById(R.id.detailsButton);
        detailsButton.setAlpha(0.5f);
        detailsButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(View.inflate(getActivity(), R.layout.map_details, null));
				builder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{}
				});
				builder.show();				
			}
		});

        return rootView;	
	}
	
	//Cambia stato di transparenza del livello di foto
	private void setOverlayTransparency(int progress)
	{
		if (italyOverlay == null)
			return;
		// Maps progress to GroundOverlay transparency, where 0 is opaque and 1 is invisible.
		// Progress 255 gives 0, progress 0 gives 1, and the initial 128 gives 127 / 255 ≈ 0.498.
		float newTransparency = (255 - progress)/255.f;
		italyOverlay.setTransparency(newTransparency);
	}

	//Crea la bitmap circolare di un marker
	private Bitmap createCircleBitmap(float size, int color)
	{
		// The side length is (size + 1) × density × 2, truncated to int and then made odd.
		// Example: size 5 at density 2 gives 24, raised to 25, and integer division then draws the
		// circle at centre 12 with radius 12.
		int intSize = (int)((size + 1.f)*density*2.f);
		if (intSize % 2 == 0)
			intSize ++;
		Bitmap markerBitmap = Bitmap.createBitmap(intSize, intSize, Bitmap.Config.ARGB_8888);
		
		Canvas drawCanvas = new Canvas(markerBitmap);
		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(color);
		// The filled disc is drawn first and a black outline of the same radius over it, so every
		// marker circle has a dark edge whatever its fill colour.
		drawCanvas.drawCircle(intSize/2, intSize/2, intSize/2, circlePaint);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.BLACK);
		drawCanvas.drawCircle(intSize/2, intSize/2, intSize/2, circlePaint);

		return markerBitmap;	
	}
	
	//Rimuove un livello di linee di faglia
	private void clearLayerAsync(final int layer)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				clearLayer(layer);
			}
		});
	}
	
	/**
	 * Any layer below 3 clears the whole low-resolution group (polylines and zone polygons) and
	 * all three low flags. Any other value clears the high-resolution polylines and flag 3.
	 * Resetting the flags lets FaultLayerTask draw the group again later.
	 */
	private void clearLayer(int layer)
	{
		ArrayList polylines = (layer < 3)?lowPolylines:highPolylines;
		
		for (Iterator lineIterator = polylines.iterator(); lineIterator
				.hasNext();)
		{
			Polyline pLine = (Polyline)lineIterator.next();
			pLine.remove();
		}
		if (layer < 3)
			for (Iterator lineIterator = zonePolygons.iterator(); lineIterator
					.hasNext();)
			{
				Polygon pPoly = (Polygon)lineIterator.next();
				pPoly.remove();
			}
		
		//clear arrays
		if (layer < 3)
		{
			lowPolylines.clear();
			zonePolygons.clear();
			layerLoaded[2] = false;
			layerLoaded[1] = false;
			layerLoaded[0] = false;
		}
		else
		{
			highPolylines.clear();
			layerLoaded[3] = false;
		}
	}
	
	//Aggiunge un nuovo livello di faglie
	private void drawLayerAsync(final ArrayList polygons, final int layer)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				drawLayer(polygons, layer);
			}
		});
	}
	
	/**
	 * Layers 0 to 3 become polylines: layer 3 in one colour and the others in another, with layers
	 * 0 to 2 stored in lowPolylines and layer 3 in highPolylines. Layer 4 and above become filled
	 * polygons with no outline, stored in zonePolygons. Must run on the UI thread with map set;
	 * each inner list is one line or shape, in input order.
	 */
	private void drawLayer(final ArrayList polygons, final int layer)
	{
		if (layer < 4)
			for (Iterator<ArrayList> lIterator = polygons.iterator(); lIterator
				.hasNext();)
			{
				ArrayList pointList = lIterator.next();
				PolylineOptions polyOpt = new PolylineOptions();
				polyOpt.color((layer == 3)?0xFF3333FF:0xFFFF6600).width(5.f);
				for (Iterator<LatLng> pIterator = pointList.iterator(); pIterator
						.hasNext();)
				{
					LatLng thisPoint = pIterator.next();
					polyOpt.add(thisPoint);
				}
				Polyline drawnLine = map.addPolyline(polyOpt); 
				if (layer < 3)
					lowPolylines.add(drawnLine);
				else
					highPolylines.add(drawnLine);
			}
		else
			for (Iterator<ArrayList> lIterator = polygons.iterator(); lIterator
			.hasNext();)
			{
				ArrayList pointList = lIterator.next();
				PolygonOptions polyOpt = new PolygonOptions();
				polyOpt.fillColor(0x7FFF6600).strokeWidth(0.f);
				for (Iterator<LatLng> pIterator = pointList.iterator(); pIterator
						.hasNext();)
				{
					LatLng thisPoint = pIterator.next();
					polyOpt.add(thisPoint);
				}
				Polygon drawnPoly = map.addPolygon(polyOpt); 
				zonePolygons.add(drawnPoly);
			}
	}
	
	//Parsa le coordinate da un documento KML
	private ArrayList parseCoordinates(Scanner inputScanner)
	{
		//Recupera input dal parsing dei contorni
		Pattern commaPattern = Pattern.compile(",");
			
		// Reads blocks that each consist of a line exactly equal to <coordinates>, then one point
		// per line, then a line exactly equal to </coordinates>. Each complete block becomes one
		// list of LatLng. At most 200 blocks, and at most 6000 points per block, are read.
		ArrayList polygons = new ArrayList();

		// An exception, such as running out of lines or a malformed number, drops the block being
		// read and the loop moves on. At the end of the input each remaining pass fails on
		// nextLine and is caught, so the method still returns the blocks already completed.
		for (int plyCounter = 0; plyCounter < 200; ++plyCounter)
		{
			try
			{
				//alloca array interno
				ArrayList points = new ArrayList();

				String startLine = inputScanner.nextLine();

				// Any line other than the opening tag ends parsing, so the input must hold only
				// back-to-back blocks; a tag line with leading spaces also stops it.
				if (!startLine.equals("<coordinates>"))
					break;
				
				//assemblaggio dei punti della faglia
				for (int tracer = 0; tracer < 6000; ++ tracer)
				{
					String thisLine = inputScanner.nextLine();
					
					// A block is kept only when its closing tag is reached; a block cut short by
					// an exception is discarded.
					if (thisLine.equals("</coordinates>"))
					{
						polygons.add(points);
						break;
					}
					
					// Fields are longitude first, then latitude, and any further fields are
					// ignored. Example: "13.4,42.3,0" becomes LatLng(42.3, 13.4). Values pass
					// through float, so they keep only float precision.
					String[] latlonitude = commaPattern.split(thisLine);
					LatLng pointLatLng = new LatLng(Float.valueOf(latlonitude[1]).floatValue(), 
							Float.valueOf(latlonitude[0]).floatValue()); 
					points.add(pointLatLng);
				}
			}
			catch(Exception e)
			{
				//else keep-on looping
				//catches errore in scanning for plmarks and assignment to polypoint
			}
		}
		return polygons;
	}
	
	//Manually select a quake to zoom and select quake marker on map
	public void focusQuake(float lat, float lon, int eventId)
	{
		// Centres the camera on the given point at zoom 11, then selects the label marker stored
		// under eventId, which must be the quake's database row id as used by addQuakeMarker.
		if (map == null)
			return;
		//marker position
		LatLng latLon = new LatLng(lat, lon);
		//zoom to position
		CameraPosition cp = new CameraPosition.Builder()
        .target(latLon).zoom(11.0f).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

		//find marker in view
		Marker foundMarker = (Marker)quakeMarkers.get(eventId);
		// When no label marker exists for that id, an info dialog is shown instead of a selection.
		if (foundMarker != null)
		{
			foundMarker.showInfoWindow();
			// Same steps as a tap on the label in the marker-click listener: remember the focus,
			// draw rings and mark the quake as selected.
			float magnitude = ((QuakeMarkerInfo)markerInfos.get(foundMarker.getId())).magnitude;
			focusMarker = foundMarker;
			focusMagnitude = magnitude;
			//ring around marker
			drawRangeRings(foundMarker.getPosition(), magnitude, false);
			//make selected quake visible above all others
			selectQuake(foundMarker, magnitude);
			//notify main activity
			Terremoti.instance.alarmHelper.select(2);
		}
		else
			DateFormats.showInfoDialog(getActivity(), R.string.ZoomFailed, R.string.TooltipOnQuake);
	}
	
	//Adds a new quake to the current view. Calls addMarker when required
	//Called from loadQuakes anytime a new quake is created
    public void addQuake(QuakeEvent newEvent, boolean magnitudeMarker, boolean sequenceMarker)
    {
        //if loading a sequence, increase only when event is in view
        int thisEventIndex = 0;
        // Called from loadQuakes on a background thread, so only the index is computed here and
        // the marker work is posted to the UI thread. Events outside visibleBounds, or any event
        // while it is null, get index 0 and do not advance the count.
        if (visibleBounds != null && visibleBounds.contains(new LatLng(newEvent.latitude,newEvent.longitude)))
        	thisEventIndex = (eventIndex += indexStep);
        // True when loadQuakes runs with restoreIndexes, which adds only numbered sequence labels
        // and leaves the existing circle and label markers in place.
        if (sequenceMarker)
        {
        	final int finalIndex = thisEventIndex;
        	final QuakeEvent quake = newEvent;
        	getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
		        	addSequenceMarker(quake, finalIndex);
				}
			});
        }
        else
        {
        	final int finalIndex = thisEventIndex;
        	final QuakeEvent quake = newEvent;
        	final boolean finalMagnitudeSet = magnitudeMarker;
        	getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					addQuakeMarker(quake, finalMagnitudeSet, finalIndex);
				}
			});
        }  
    }
    
    //To be called on the UI thread
    private void addQuakeMarker(QuakeEvent quakeEvent, boolean magnitudeMarker, final int eventIndex)
    {
    	// Adds a circle marker, an optional numbered sequence label and a magnitude label for one
    	// quake, and records each one in its map or list.
    	final QuakeEvent thisEvent = quakeEvent;
    	
    	if (map == null)
    		return;
		// Any exception sets loadFailed and abandons the rest of this quake, so a circle may exist
		// without its label.
		try
		{
			//initialize icon
			Bitmap markerBitmap = null;
			// Magnitude mode reuses the prebuilt bitmaps: 4.6 rounds to 5 and selects the size-6
			// circle, and the index is clamped to 0..9.
			if (magnitudeMarker)
			{
				int markerIndex = Math.round(thisEvent.magnitude);
				if (markerIndex > 9)
					markerIndex = 9;
				else if (markerIndex < 0)
					markerIndex = 0;
				markerBitmap = primaryBitmaps[markerIndex];
			}
			else
			{
				// Age mode measures whole days since calendar and builds a fresh bitmap. Example:
				// an event 2.5 days old gives age 2 and the third colour; 10 days clamps to 7; a
				// time later than calendar gives a negative age, clamped to 0.
				long age = (calendar.getTimeInMillis() - thisEvent.dateTime.getTime())/(1000L*60L*60L*24L);
				if (age >= magnitudeColors.length)
					age = magnitudeColors.length - 1;
				if (age < 0)
					age = 0;
				markerBitmap = createCircleBitmap(Math.round(thisEvent.magnitude) + 1, magnitudeColors[(int)age]);
			}
			// Centre anchoring puts the circle on the epicentre; the title "blue" is how the click
			// listener and refreshMarkerIcon recognise circle markers.
			MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
			//latitudine e longitudine semicentrati
			markerOptions = markerOptions.position(
					new LatLng(thisEvent.latitude, thisEvent.longitude)).anchor(0.5f, 0.5f).title("blue");
							
			//aggiunge marker per il terremoto al map manager
			Marker newMarker = map.addMarker(markerOptions);
			
			//aggiunge anche marker e mette in posizione
			if (newMarker != null)
			{
				synchronized (quakeMarkers)
				{
					quakeMarkers.put(-1 - thisEvent.rowId, newMarker);						
				}
				//inserisce magnitudo, id evento e data/ora in mappa di info per questo marker
				BlueMarkerInfo markerInfo = new BlueMarkerInfo(thisEvent.magnitude, thisEvent.rowId, thisEvent.dateTime.getTime());
				blueMarkerInfos.put(newMarker.getId(), markerInfo);
				//add small marker with index number
				if (showSequence)
				{
					// The label's top edge sits on the epicentre (vertical anchor 0), so the
					// number hangs below the circle; eventIndex is the value computed in addQuake.
					markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap
							(sequenceIcon.makeIcon(String.valueOf(eventIndex)))).position(
									newMarker.getPosition()).anchor(sequenceIcon.getAnchorU(), 0.0f).title("sequence");
					Marker sequenceMarker = map.addMarker(markerOptions);
					synchronized (sequenceMarkers)
					{
						sequenceMarkers.add(sequenceMarker);
					}
				}
			}
			//marker per il terremoto da usare se fosse selezionato
			String infoSnippet = "<i>Area sismica</i>: " + thisEvent.district + "<br/>" + thisEvent.dateString + 
					"<br/><i>Magnitudo</i>: " + thisEvent.magnitudeText + "<br/><i>Profondit\u00e0</i>: " + thisEvent.depth +
					"km <br/><i>Popol.</i>: " + (thisEvent.nearbyPopulation > -1?thisEvent.nearbyPopulation:"n.d.")
					+ "<br/>(tocca mappa per chiudere questo fumetto)";
			// Label marker showing the magnitude text with currentIcon. Its title is town,
			// province and country, and its snippet holds HTML that QuakeInfoAdapter renders with
			// Html.fromHtml. A population of -1 or less appears as "n.d.".
			markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap
					(currentIcon.makeIcon(thisEvent.magnitudeText))).position(
							new LatLng(thisEvent.latitude, thisEvent.longitude)).anchor(currentIcon.getAnchorU(),
							currentIcon.getAnchorV()).title(thisEvent.town + " " + thisEvent.province + " " + thisEvent.country).
							snippet(infoSnippet);
							
			//aggiunge marker per il terremoto al map manager
			newMarker = map.addMarker(markerOptions);
			
			//aggiunge anche marker e mette in posizione
			if (newMarker != null)
			{
				synchronized (quakeMarkers)
				{
					quakeMarkers.put(thisEvent.rowId, newMarker);						
				}
				//inserisce magnitudo e id evento in mappa di info per questo marker
				QuakeMarkerInfo markerInfo = new QuakeMarkerInfo(thisEvent.magnitude, thisEvent.rowId);
				// This entry makes the label usable on tap: the click listener returns early for
				// any marker that has no entry here.
				markerInfos.put(newMarker.getId(), markerInfo);
			}
		}
		catch (Exception e)
		{
			loadFailed = true;
			return;
		}
    }
    
    //To be called on the UI thread
    private void addSequenceMarker(QuakeEvent quakeEvent, int eventIndex)
    {
    	// Used by sequence-only reloads; the quake's circle and label markers are left alone. An
    	// exception here sets loadFailed, as in addQuakeMarker.
    	QuakeEvent thisEvent = quakeEvent;
    	try
		{
			//add small marker with index number
			MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap
					(sequenceIcon.makeIcon(String.valueOf(eventIndex)))).position(
							new LatLng(thisEvent.latitude,thisEvent.longitude)).anchor(sequenceIcon.getAnchorU(), 0.0f).title("sequence");
			Marker sequenceMarker = map.addMarker(markerOptions);
			synchronized (sequenceMarkers)
			{
				sequenceMarkers.add(sequenceMarker);
			}
		}
		catch (Exception e)
		{
			loadFailed = true;
			return;
		}
    }
    
    //Refreshes the icon of a marker on the UI thread
    public void refreshMarker(final Marker marker, final boolean magnitudeMarker)
    {
    	// Called from MarkerRefreshTask on a background thread; the icon change is posted to the
    	// UI thread.
    	getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshMarkerIcon(marker, magnitudeMarker);
			}
		});
    }
    
    //To be called inside UI thread
	private void refreshMarkerIcon(Marker marker, boolean magnitudeMarker)
	{
		// Only circle markers are recoloured. Label markers share quakeMarkers but have other
		// titles and return here, and a circle with no blueMarkerInfos entry is logged and
		// skipped.
		if (marker == null || marker.getTitle() == null || !marker.getTitle().equals("blue"))
			return;
		BlueMarkerInfo bluMarkerQuakeInfo = (BlueMarkerInfo)blueMarkerInfos.get(marker.getId());
		if (bluMarkerQuakeInfo == null)
		{
			Log.w("mdc:", "bluMarkerQuakeInfo null");
			return;
		}
		
		// Same choice as in addQuakeMarker: magnitude mode reuses primaryBitmaps by rounded,
		// clamped magnitude, and age mode builds a new bitmap from whole days since calendar.
		if (magnitudeMarker)
		{
			int markerIndex = Math.round(bluMarkerQuakeInfo.magnitude);
			if (markerIndex > 9)
				markerIndex = 9;
			else if (markerIndex < 0)
				markerIndex = 0;
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(primaryBitmaps[markerIndex]));
		}
		else
		{
			long age = (calendar.getTimeInMillis() - bluMarkerQuakeInfo.timeMillis)/(1000L*60L*60L*24L);
			if (age >= magnitudeColors.length)
				age = magnitudeColors.length - 1;
			if (age < 0)
				age = 0;
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(createCircleBitmap(Math.round(bluMarkerQuakeInfo.magnitude) + 1, magnitudeColors[(int)age])));
		}	
	}
	
	/**
	 * Data for one circle marker, stored in blueMarkerInfos: the magnitude for its size, the event
	 * time in milliseconds for its age colour, and the row id.
	 */
	class BlueMarkerInfo
	{
		float magnitude;
		int quakeId;
		long timeMillis;
		
		BlueMarkerInfo(float magnitude, int eventId, long timeMillis)
		{
			this.magnitude = magnitude;
			this.quakeId = eventId;
			this.timeMillis = timeMillis;
		}	
	}
	
	/**
	 * Data for one label marker, stored in markerInfos; eventId holds the database row id that the
	 * info-window click passes on as the eventid extra.
	 */
	class QuakeMarkerInfo
	{
		float magnitude;
		int eventId;
		
		QuakeMarkerInfo(float magnitude, int eventId)
		{
			this.magnitude = magnitude;
			this.eventId = eventId;
		}	
	}
	




	/**
	 * This and the lifecycle methods below forward the fragment's callbacks to the MapView, which
	 * must receive them from its host in order to save state, pause, resume and release resources.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	//Final clean-up
	@Override
	public void onDestroy()
	{
		Log.d("mdc:", "mdcMap.onDestroy");
		super.onDestroy();
		if (mapView != null)
	        mapView.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mapView != null)
			mapView.onLowMemory();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mapView != null)
	        mapView.onPause();
	}
	
    /**
     * Request code shared by setLocationEnabled and onRequestPermissionsResult.
     */
    final static int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
        switch (requestCode) 
        {
            // An empty result array means the request was cancelled, and nothing changes. On a
            // grant, the my-location layer is enabled only if the map already exists and either
            // location permission is held. Other request codes go to the superclass.
            case REQUEST_CODE_ACCESS_FINE_LOCATION: 
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    // permission was granted
                    if (map != null && (ContextCompat.checkSelfPermission(getActivity(),
                    		Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                             ContextCompat.checkSelfPermission(getActivity(),
                                     Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    {
        		        map.setMyLocationEnabled(true);	                    	
                    }
                } 
                return;
            }
            default:
            {
            	super.onRequestPermissionsResult(requestCode,  permissions, grantResults);
            }
        }
    }
	
	
	/**
	 * Resumes the MapView and reloads all quakes when the map exists, the refresh preference is
	 * true and no feed update is running. loadQuakes sets that preference to false after each
	 * load, so a later resume reloads only once it has been set to true again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (mapView != null)
			try
			{
				mapView.onResume();
			}
			catch (NullPointerException e)
			{
				
			}
		
		//controlla se ricaricare i dati secondo i settaggi
		if (map != null && shouldRefreshOnResume() && !EarthquakeFeed.updateInProgress)
			reloadAll();
	}

	//etichette del popup del map per la vista del marker
    class QuakeInfoAdapter implements GoogleMap.InfoWindowAdapter
    {

        /**
         * One view is inflated when the adapter is created and refilled for every marker, so only
         * one info window's content exists at a time.
         */
        private final View infoView;

        QuakeInfoAdapter() 
        {
            infoView = getActivity().getLayoutInflater().inflate(
                    R.layout.info_window, null);
        }

        //Mette dati nel settore
        void fillInfoWindow(Marker marker, View quakeInfo)
        {
            final TextView titleUi = ((TextView) quakeInfo.findViewById(R.id.title));
            titleUi.setText(marker.getTitle());
            TextView snippetUi = ((TextView) quakeInfo.findViewById(R.id.snippet));
            String snippet = marker.getSnippet();
            if (snippet != null) 
            {
            	// The snippet built in addQuakeMarker contains <i> and <br/> tags, which
            	// Html.fromHtml turns into styled text; markers without a snippet get empty text.
            	snippetUi.setText(Html.fromHtml(snippet));
            } 
            else 
            {
            	snippetUi.setText("");
            }   
        }

        /**
         * Never used for content, because getInfoWindow always returns a view and the map asks for
         * contents only when getInfoWindow returns null.
         */
        @Override
        public View getInfoContents(Marker marker)
        {
                return null;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
                fillInfoWindow(marker, infoView);
                return infoView;
        }

    }
	/**
	 * Applies a map type, picks marker and label icons to suit it and refreshes the scale bar. The
	 * circle bitmaps are rebuilt only when the type moves between the normal/terrain group and the
	 * satellite/hybrid group.
	 */
	public void changeMapType(int newMapType)
	{
		if (map == null)
			return;
		final int finalNewMapType = newMapType;
		int viewIndex = 0;
		int oldMapType = map.getMapType();
		map.setMapType(newMapType);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		viewIndex = preferences.getInt(getString(R.string.viewSetting), 0);
		selectIcon(newMapType, viewIndex);

		//font size
		if (newMapType != GoogleMap.MAP_TYPE_NORMAL &&
			newMapType != GoogleMap.MAP_TYPE_TERRAIN)
		{
			labelIcon = largeIcon;
		}
		else
		{
			labelIcon = smallIcon;
		}
		if (scaleBar != null)
		{
			scaleBar.requestLayout();
			scaleBar.invalidate();
		}

		//resets local bitmap resources from map
		if (!((oldMapType == GoogleMap.MAP_TYPE_SATELLITE || oldMapType == GoogleMap.MAP_TYPE_HYBRID) &&
				(newMapType == GoogleMap.MAP_TYPE_NORMAL || newMapType == GoogleMap.MAP_TYPE_TERRAIN)) &&
				!((oldMapType == GoogleMap.MAP_TYPE_NORMAL || oldMapType == GoogleMap.MAP_TYPE_TERRAIN) &&
						(newMapType == GoogleMap.MAP_TYPE_SATELLITE || newMapType == GoogleMap.MAP_TYPE_HYBRID )))
			return;

		// Reaching this point means the group changed, for example from terrain to hybrid; a
		// switch from normal to terrain, or from satellite to hybrid, returned above. The bitmaps
		// are rebuilt off the UI thread, and markers are refreshed only in view 0, the view that
		// uses the plain magnitude icons.
		final int viewIndex1 = viewIndex;

		//run in background
		new AsyncTask()
		{
			protected Object doInBackground(Object... dummy)
			{
				buildPrimaryBitmaps(finalNewMapType);
				if (viewIndex1 == 0)
					startMarkerRefresh();
				return null;
			}

		}.execute();
	}
	
	//starts marker refresh
	private void startMarkerRefresh()
	{
		// With auto-refresh on, markers use age colours and calendar is reset to now, so ages
		// count from this moment; with it off, they use the magnitude bitmaps.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean newValue = preferences.getBoolean(getString(R.string.autoRefreshSettings), false);
		if (newValue) //auto-refresh
		{
			//Refresh colors
			calendar = Calendar.getInstance();
			
			new MarkerRefreshTask().execute(Boolean.FALSE);
		}
		else
			new MarkerRefreshTask().execute(Boolean.TRUE);
	}


    //Refreshes icons from map markers
    class MarkerRefreshTask extends AsyncTask
	{
        /**
         * Walks every marker in quakeMarkers under its lock and posts one icon update per marker;
         * refreshMarkerIcon skips label markers by their title. The argument is a Boolean: TRUE
         * for magnitude bitmaps, FALSE for age colours.
         */
        protected Object doInBackground(Object... arg0)
		{
       		boolean magnitudeMarker = (Boolean)arg0[0];
        	synchronized (quakeMarkers)
        	{
        		for (Iterator iterator = quakeMarkers.values().iterator(); iterator
    				.hasNext();)
    			{
       				Marker markerObject = (Marker) iterator.next();
       				refreshMarker(markerObject, magnitudeMarker);
    			}
        	}
			
			return null;
		}
       /**
        * onPreExecute and onPostExecute bracket the task with beginTask and endTask, so the shared
        * progress bar stays visible while it runs; the other named task classes follow the same
        * pattern.
        */
       protected void finishRefresh(Object nothing)
       {
    	   endTask(1);
    	   super.onPostExecute(nothing);
       }
		@Override
		protected void onPostExecute(Object result)
		{
			finishRefresh(result);
		}
		@Override
		protected void onPreExecute()
		{
			beginTask(1);
			super.onPreExecute();
		}
	}
	
	//Clears transient marker structures before and during list update due to refreshes
    public void clearAllMarkers()
    {
		// Moves every circle, label and sequence marker into removedOverlays while holding each
		// collection's lock, drops their info entries and then drains the queue. When called from
		// loadQuakes on a background thread, the actual removals happen later on the UI thread.
		synchronized (quakeMarkers)
		{
	    	for (Iterator markerIterator = quakeMarkers.values().iterator(); markerIterator
	    			.hasNext();)
	    	{
	    		Marker clearingMarker = (Marker)markerIterator.next();
	    		removedOverlays.add(clearingMarker);
	    	}
	        
			quakeMarkers.clear();
		}
		markerInfos.clear();
		blueMarkerInfos.clear();
		synchronized (sequenceMarkers)
		{
			for (Iterator markerIterator = sequenceMarkers.iterator(); markerIterator
						.hasNext();)
			{
				Marker clearingMarker = (Marker)markerIterator.next();
				removedOverlays.add(clearingMarker);
			}
			sequenceMarkers.clear();
		}
		removeQueuedOverlays();
    }
    
    public void clearSequenceMarkers()
    {
		synchronized (sequenceMarkers)
		{
			for (Iterator markerIterator = sequenceMarkers.iterator(); markerIterator
						.hasNext();)
			{
				Marker clearingMarker = (Marker) markerIterator.next();
				removedOverlays.add(clearingMarker);
			}
			sequenceMarkers.clear();
		}
		removeQueuedOverlays();
    }
    
    public void resetSequence()
    {
    	clearSequenceMarkers();
    }
    
    //removes queued overlays on the UI thread
 	private void removeQueuedOverlays()
 	{
 		// Each Marker or Circle is removed by its own posted Runnable, which holds a reference to
 		// it, so the list can be cleared at once; entries of any other type are dropped without
 		// being removed.
 		for (Iterator oIterator = removedOverlays.iterator(); oIterator
				.hasNext();)
 		{
 			Object overlayObject = oIterator.next();
 			if (overlayObject instanceof Marker)
 			{
 				final Marker thisMarker = (Marker)overlayObject;
 				getActivity().runOnUiThread(new Runnable()
 				{
 					@Override
					public void run()
 					{
 						thisMarker.remove();
 					}
 				});
 			}
 			else if (overlayObject instanceof Circle)
 			{
 				final Circle thisCircle = (Circle)overlayObject; 					
 				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						thisCircle.remove();
					}
				});
 			}
 		}
 		removedOverlays.clear();
 	}
    
    //Removes magnified markers and range rings
    public void clearSelection()
    {
    	// Queues the enlarged selection markers for removal, then clears the range rings; both
    	// take effect on the UI thread.
    	if (map == null)
    		return;
    	//remove last selected marker and label
    	if (selectedMarker != null)
    		removedOverlays.add(selectedMarker);
    	selectedMarker = null;
    	if (selectedLabelMarker != null)
    		removedOverlays.add(selectedLabelMarker);
    	selectedLabelMarker = null;
		removeQueuedOverlays();
		clearRangeRings();
    }
    
    //Ricarica tutti i terremoti nel DB
    public void loadQuakes(boolean restoreIndexes)
    {
    	//se l'activity non esiste
    	if (this.getActivity() == null)
    		return;
    	// Runs on a background thread, from QuakeListTask for a full reload or from
    	// RecentQuakeTask (restoreIndexes true) for sequence labels only. It builds a selection
    	// from the settings, queries the provider newest first and walks the cursor from the end,
    	// so events are added oldest first and sequence numbers grow with time.
    	loadFailed = false; //reset
    	
    	//ottiene preferenza da salvare
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		
		// This setting only chooses between the LIMIT and TERREMOTI provider URIs in the current
		// view; marker styling comes from the auto-refresh setting further down. The
		// minimum-magnitude setting is halved, so a stored "6" gives the condition magnitude>=3.0.
		boolean magnitudeMarkerSet = preferences.getBoolean(this.getString(R.string.markerTypeSetting), true);
		
		//set condizione di query per magnitudo
		String magnitudeQuery = "magnitude>=" + Integer.valueOf(preferences.
				getString(this.getString(R.string.minMagnitudeSetting), SettingsActivity.defaultMinMagnitude))*0.5f;
    	
		// Date and distance limits are added only in the CURRENT view; other views filter by
		// magnitude alone.
		String dateCondition = "";
		//filtra per data quando in vista corrente
		if (Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT)
		{
			//condizione data e query aggiuntiva
	    	//get current date and go back the specified number of days
	    	Calendar calendar = Calendar.getInstance();
	    	
	    	//seleziona data minima del dettaglio
	    	String maxDays = 
	    		preferences.getString(this.getString(R.string.maxDaysSetting), SettingsActivity.defaultMaxDays);
	    	// The stored text is matched against R.array.maxDaysArray; an unknown value falls back
	    	// to position 6.
	    	String[] maxDaysArray = this.getResources().getStringArray(R.array.maxDaysArray);
	    	int mIndex = 0;
			for (; mIndex < maxDaysArray.length; ++ mIndex)
			{
				String thisMax = maxDaysArray[mIndex];
				if (maxDays.equals(thisMax))
					break;
			}
			if (mIndex >= maxDaysArray.length)
				mIndex = 6;
			// Converts the position to days: positions 0 to 6 give 1 to 7 days, position 7 gives
			// 15, and any later position gives 30. Example: position 2 keeps events from the last
			// 3 days, counted in milliseconds back from now.
			int negFactor = (mIndex <= 6)?mIndex + 1:(mIndex == 7)?15:30;
	    	
			dateCondition = " AND date_time>=" + 
				(calendar.getTimeInMillis() - negFactor*86400l*1000l);
			String maxDist = 				
				preferences.getString(this.getString(R.string.maxDistSetting), this.getString(R.string.defaultMaxDist));
			
	    	// Same lookup for distance, except that an unknown value falls back to the last entry,
	    	// and the number used in the SQL comes from R.array.maxDistArray at the matching
	    	// position. Rows with a NULL distance always pass.
	    	String[] maxDistKmArray = this.getResources().getStringArray(R.array.maxDistKmArray);
	    	int maxDistIndex = 0;
			for (; maxDistIndex < maxDistKmArray.length; ++ maxDistIndex)
			{
				String thisMax = maxDistKmArray[maxDistIndex];
				if (maxDist.equals(thisMax))
					break;
			}
			if (maxDistIndex >= maxDistKmArray.length)
				maxDistIndex = maxDistKmArray.length - 1;
			maxDist = String.valueOf(this.getResources().getIntArray(R.array.maxDistArray)[maxDistIndex]);
			//check with distance
			//aggiunge limitazione su distanza max
			dateCondition += " AND (distance IS NULL OR distance<=" + maxDist + ")";
		}

		//ottiene cursor con intero database
		Cursor cursor = 
			this.
			getActivity().
			//creazione del query
			getContentResolver().query((Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT)?(magnitudeMarkerSet?TerremotiProvider.LIMIT_URI:TerremotiProvider.TERREMOTI_URI):TerremotiProvider.STORICO_URI, 
				null, magnitudeQuery + dateCondition, null, "date_time DESC");
		
		//cancella i marker all'avvio di una query per questi
		if (restoreIndexes)
			resetSequence();
		else
			clearAllMarkers();
		
		// With a null cursor, the markers have already been cleared and nothing else happens; the
		// startup preference is not reset.
		if (cursor != null)
		{
			//aggiunge i marker alla mappa
			// Magnitude bitmaps are used when auto-refresh is off and age colours when it is on;
			// the details button is shown only with auto-refresh.
			boolean markerSetting =
				!preferences.getBoolean(getString(R.string.autoRefreshSettings), false);
			
			// Only a full reload touches the details button, which is shown when auto-refresh is
			// on.
			if (!restoreIndexes)
			{
				final boolean finalMarkerSetting = markerSetting;
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						detailsButton.setVisibility(finalMarkerSetting?View.GONE:View.VISIBLE);
					}
				});
			}
			
			
			//rende visibili marker in background
			if (cursor.moveToLast())
	    	{
				// The counters are reset before the loop so the oldest visible event is numbered
				// 1.
				eventIndex = 0;
				indexStep = 1;
				while (!cursor.isBeforeFirst())
				{
					// Column positions are fixed: 0 row id, 2 time, 3 lat, 4 lon, 5 depth, 6
					// magnitude, 7 district, 8 country, 9 province, 10 town, 12 population. The
					// provider's projection must keep this order.
					String lat0 = String.valueOf(cursor.getFloat(3));
					String lon0 = String.valueOf(cursor.getFloat(4));
					String magnitudeText = String.valueOf(cursor.getFloat(6));
					Date date0 = new Date(cursor.getLong(2));
					String town = cursor.getString(10);
					String iProvince = cursor.getString(9);
					String iCountry = cursor.getString(8);
					String district = cursor.getString(7);
					int population = cursor.getInt(12);
					String depth = String.valueOf(cursor.getFloat(5));
					int rowId = cursor.getInt(0);
					
					try
					{
						// A malformed number skips only this row.
						QuakeEvent quake = new QuakeEvent("0",date0, lat0, lon0, depth, magnitudeText, district, "0", 0xFFFFFF, iCountry, iProvince, town, 
								population, rowId);
						// markerSetting chooses magnitude bitmaps over age colours, and
						// restoreIndexes turns this call into a sequence-label-only add.
						addQuake(quake, markerSetting, restoreIndexes);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}

					// Stepping backwards from the last row visits rows oldest first, given the
					// query's descending date order.
					cursor.moveToPrevious();
				}
				
			}
			//chiude il cursor
			cursor.close();
			//avvisa che il rimapaggio dei dati è stato fatto
			resetStartupPreference();
			
			showSequence = preferences.getBoolean(this.getString(R.string.showSequenceSetting), false);
		
			//comunica all'utente che gli indicatori non possono essere mostrati
			if (loadFailed)
			{
				this.loadFailed = false; //reset
				//sended only first time system fails
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							Toast message = Toast.makeText(
									getActivity(), "Memoria insufficiente: ridurre lista scosse", Toast.LENGTH_LONG);
							message.show();
						}
					});
			}
		}
    }
	
    //Ricava preferenza su riaggiornamento lista allo scaricamento di nuovi
    //record
	public boolean shouldRefreshOnResume()
	{
		// An unset preference counts as true.
		return PreferenceManager.
				getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.refreshSettings), true);
	}

	//Ottiene preferenza da memorizzare a messaggio di nuovi terremoti
	private void resetStartupPreference()
	{
		//ottiene preferenza da salvare
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// commit writes synchronously, so the flag is stored before loadQuakes returns.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(this.getString(R.string.refreshSettings), false);
		editor.commit(); //salva tutte le preferenze
	}
	
	//Annulla la selezione e ricarica tutti i terremoti
	public void reloadAll()
	{
		// The AsyncTask is started through runOnUiThread so that it begins on the main thread, as
		// AsyncTask requires, whichever thread called reloadAll.
		clearSelection();
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startQuakeListTask();
			}
		});
	}
	
	public void startQuakeListTask()
	{
		new QuakeListTask().execute();
	}
	
	class QuakeListTask extends AsyncTask
	{
        /**
         * Full reload: every marker is rebuilt from the database.
         */
        protected Object doInBackground(Object...arg0)
		{
			loadQuakes(false); //not from marker settings menu
			return null;
		}
        protected void finishQuery(Object nothing)
        {
        	endTask(4);
 			super.onPostExecute(nothing);
         }
		@Override
		protected void onPostExecute(Object result)
		{
			finishQuery(result);
		}
 		@Override
 		protected void onPreExecute()
 		{
 			// The icon for label markers is chosen before the background load starts, from the
 			// current map type and view setting, so map must already be set.
 			beginTask(4);
 			//apply appropriate style
 			SharedPreferences preferences = 
 					PreferenceManager.getDefaultSharedPreferences(getActivity());
 			selectIcon(map.getMapType(), preferences.getInt(getString(R.string.viewSetting), 0));
 			super.onPreExecute();
 		}
	}
	class RecentQuakeTask extends AsyncTask
	{
        /**
         * Sequence-only reload, started on camera moves and when sequence labels are switched on;
         * circle and label markers stay as they are.
         */
        protected Object doInBackground(Object...arg0)
		{
			loadQuakes(true); //loads only sequence keeping indexes
			return null;
		}
        protected void finishRecent(Object nothing)
        {
          	endTask(2);
 			super.onPostExecute(nothing);
         }
		@Override
		protected void onPostExecute(Object result)
		{
			finishRecent(result);
		}
 		@Override
 		protected void onPreExecute()
 		{
 			beginTask(2);
 			super.onPreExecute();
 		}
	}
	class FaultLayerTask extends AsyncTask
	{
		
		@Override
		protected Object doInBackground(Object... arg0)
		{
			// Of the four Boolean arguments, only positions 0 (low-resolution group) and 3
			// (high-resolution lines) are read; the middle two are always treated as false.
			// Parsing runs here in the background, and drawing is posted to the UI thread.
			boolean[] layerLoadRequest = new boolean[]{(Boolean)arg0[0], 
					false, false, (Boolean)arg0[3]};
			
			//bassa risoluzione
			if (layerLoadRequest[0] && !layerLoaded[0])
				try
				{
					// The low-resolution group comes from two resources: lines drawn as layer 0
					// and filled zones drawn as layer 4.
					InputStream inputFile = getResources().openRawResource(R.raw.italy);
					Scanner inputScanner = new Scanner(inputFile);
					ArrayList polygons = parseCoordinates(inputScanner);
					inputScanner.close();
					drawLayerAsync(polygons, 0);
					
					inputFile = getResources().openRawResource(R.raw.italy4);
					inputScanner = new Scanner(inputFile);
					polygons = parseCoordinates(inputScanner);
					inputScanner.close();
					drawLayerAsync(polygons, 4);

					// The flags are set once the drawing has been posted, not when it finishes. An
					// exception before this line leaves them false, so a later task tries again.
					layerLoaded[0] = layerLoaded[1] = layerLoaded[2] = true;
				}
				catch (Exception e)
				{
					Log.e("mdc", e.getMessage());
				}
			if (layerLoadRequest[3] && !layerLoaded[3])
				try
				{
					// High-resolution lines are drawn as layer 3, in their own colour and list.
					InputStream inputFile = getResources().openRawResource(R.raw.italyhd);
					Scanner inputScanner = new Scanner(inputFile);
					ArrayList polygons = parseCoordinates(inputScanner);
					inputScanner.close();
					drawLayerAsync(polygons, 3);
					layerLoaded[3] = true;
				}
				catch (Exception e)
				{
					Log.e("mdc", e.getMessage());
				}
			return null;			
		}
		protected void finishLayerLoad(Object nothing)
		{
			endTask(3);
 			super.onPostExecute(nothing);
		}
		@Override
		protected void onPostExecute(Object result)
		{
			finishLayerLoad(result);
		}
		@Override
			protected void onPreExecute()
		{
			beginTask(3);
			super.onPreExecute();
		}		
	}

	//draws range rings around the selected event
	private void drawRangeRings(final LatLng markerLatLng, float magnitude, boolean runAnyway)
	{
		//rings are drawn only if enabled in settings or forced
		boolean setting = PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getBoolean(getString(R.string.rangeRingSettings), true);
		
		//if range rings shouldn't be drawn and we're not forcing, do nothing
		if (!(setting || runAnyway) || map == null)
			return;
		
		int radiusIndex = 0;
				
		// Old rings are cleared before the threshold check, so a low-magnitude selection leaves no
		// rings at all.
		clearRangeRings();
		
		//intensity from magnitude
		float argument = 1.118f*magnitude - 0.893f;
		
		//verify magnitude
		if (argument <= 2.0f)
			return; //intensity too low for rings
		// The integer part is the highest ring number, and the first decimal picks the starting
		// radius. Example: magnitude 4.5 gives 1.118 × 4.5 − 0.893 ≈ 4.138, so rings 4, 3 and 2
		// are drawn at table positions 1, 11 and 21, which are 2, 10 and 24 km, with stroke widths
		// 6, 4 and 2. Values of 2.0 or less, which come from magnitudes up to about 2.59, draw
		// nothing.
		radiusIndex = (int)(argument);
		int toNextRing = (int)(10.f * (argument - (float)radiusIndex));
		//draw Circle and number for each perceived intensity level 
		for (int intensity = radiusIndex; intensity >= 2; -- intensity)
		{
			//radius in meters
			float radius = circleRadiusKm[toNextRing]*1000.f;
			
			//draws circle centered on last marker
			Circle circle = map.addCircle(new CircleOptions()
				.center(markerLatLng)
				.radius(radius)
				.strokeColor(0xFFFF0000)
				.strokeWidth((intensity - 1)*2));
			// Each circle and its number marker are stored so clearRangeRings can remove the whole
			// set together.
			rangeCircles.add(circle);
			
			//circle longitude
			double longitude = markerLatLng.longitude;
			double latitude = markerLatLng.latitude;
			// The number marker sits on the ring's eastern edge: the radius in metres is turned
			// into degrees of longitude and divided by cos(latitude), since a degree of longitude
			// gets shorter away from the equator.
			float circleLongitude = (float)(longitude + radius/6378137.f*(180.0/Math.PI)/Math.cos(latitude*(Math.PI/180.0)));
			
			LatLng numberPosition = new LatLng(latitude, circleLongitude); 
			MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap
					(redIcon.makeIcon(String.valueOf(intensity)))).position(
					numberPosition).anchor(redIcon.getAnchorU(),
							redIcon.getAnchorV()).title("red");

			//aggiunge etichetta dell'anello
			Marker newMarker = map.addMarker(markerOptions);
			rangeMarkers.add(newMarker);
			// Each lower ring uses a radius ten table positions further out.
			toNextRing += 10;
		}
	}
	
	//List procedures
	//removes all rings from map and array
	public void clearRangeRings()
	{
		// Circles and number markers are queued and removed on the UI thread; nothing happens
		// before the map exists.
		if (map == null)
			return;
		if (rangeCircles.size() > 0)
		{
			for (Iterator circleIterator = rangeCircles.iterator(); 
				circleIterator.hasNext();)
			{
				removedOverlays.add(circleIterator.next());
			}
			rangeCircles.clear();
		}
		if (rangeMarkers.size() > 0)
		{
			for (Iterator nIterator = rangeMarkers.iterator(); nIterator.hasNext();)
			{
				removedOverlays.add(nIterator.next());
			}
			rangeMarkers.clear();
		}
		
		removeQueuedOverlays();
	}
    //Sets up the map
    private void setUpMap(GoogleMap googleMap) 
    {
		// map is stored before configureMap, which uses it; the full reload starts only when no
		// feed update is running.
		map = googleMap;
		configureMap();

		//Inizia task per recuperare i record, se la lista
		//è stata scaricata completamente
		if (!EarthquakeFeed.updateInProgress)
			reloadAll();
		
    	// The scale bar receives the map and the MapView's current width.
    	scaleBar = (ScaleBar)rootView.findViewById(R.id.scaleBar);
    	scaleBar.setup(map, mapView.getWidth());
    }
    
    public void applyMapType(String mapType)
    {
		// Turns a map type name into its position in R.array.mapTypes, then into a GoogleMap
		// constant; names not in the array are ignored.
		int mapTypeIndex = Arrays.asList(getResources().getStringArray(R.array.mapTypes)).indexOf(mapType);
		if (mapTypeIndex > -1 && mapTypeIndex < mapTypeIndexes.length)
		{
			final int mapNewType = mapTypeIndexes[mapTypeIndex];
			getActivity().runOnUiThread(new Runnable()
			{	
				@Override
				public void run()
				{
					changeMapType(mapNewType);
				}
			});
		}
    }
	
    //Not only configures map, but also request initial animation
    private void configureMap()
    {
    	// Sets up location display, camera, info windows, click handlers, map type, fault layers,
    	// image overlay and home marker from the stored preferences.
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	setLocationEnabled(settings.getBoolean(getString(R.string.locationSettings), false));
        if (map != null)
        {
        	//fit camera to italian bounding box once
            final LatLngBounds bounds = new LatLngBounds(
            		new LatLng(36.00, 6.62), new LatLng(47.10, 18.52));
            // The camera first jumps to a fixed centre at zoom 5. The first camera change then
            // fits the bounding box, removes this one-time listener, installs the permanent one
            // from setupCameraListener and records visibleBounds. Waiting for a camera change
            // means the map has been laid out, which newLatLngBounds without an explicit size
            // requires.
            final CameraPosition cp = new CameraPosition.Builder()
            	.target(new LatLng(42.0, 12.0)).zoom(5.f).build();
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
    		{
    			@Override
    			public void onCameraChange(CameraPosition arg0)
    			{
    	            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    	            map.setOnCameraChangeListener(null);
    	            setupCameraListener();
    	            visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
    			}
    		});

			//Set zoom and center to cp position
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
            
        	// All markers share one custom info window, built by QuakeInfoAdapter.
        	map.setInfoWindowAdapter(new QuakeInfoAdapter());
		
	    	// Returning true suppresses the default centring and info window. This happens for
	    	// circle, sequence, ring-number and home markers, and for any marker without a
	    	// markerInfos entry, such as the untitled selection label. Only a tapped quake label
	    	// goes on to the ring drawing and selection.
	    	map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		    {
				@Override
				public boolean onMarkerClick(Marker marker)
				{
					
					//blue marker
					if (marker != null && marker.getTitle() != null &&
							(marker.getTitle().equals("blue") || marker.getTitle().equals("sequence")
								|| marker.getTitle().equals("red") || marker.getTitle().equals("home")))
						return true; //block popup
					
					if (marker != null)
					{
						if (marker.getId() != null && !marker.getId().isEmpty())
						{
							QuakeMarkerInfo markerInfo = (QuakeMarkerInfo)markerInfos.get(marker.getId());
							//marker not found
							if (markerInfo == null)
								return true;
							float magnitude = ((QuakeMarkerInfo)markerInfos.
									get(marker.getId())).magnitude;
							focusMarker = marker;
							focusMagnitude = magnitude;
							//ring around marker
							drawRangeRings(marker.getPosition(), magnitude, false);
							//make selected quake visible above all others
							selectQuake(marker, magnitude);
						}
					}
					// Returning false lets the map centre on the label and open its info window.
					return false; //center on marker and return popup
				}
		    });
		    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{		
				//Called when the user clicks on the info window. Opens quake details
				@Override
				public void onInfoWindowClick(Marker marker)
				{
					// Only label markers can open an info window, so the id is expected in
					// markerInfos; the row id is sent to DatiTerremoto as a long under the key
					// eventid.
					String id = marker.getId();
					QuakeMarkerInfo markerInfo = (QuakeMarkerInfo)markerInfos.get(id);
					int eventId = markerInfo.eventId;
					Intent earthquakeEdit = 
						new Intent(getActivity(), DatiTerremoto.class);
					earthquakeEdit.putExtra("eventid", (long)eventId); //id in database
			    	startActivity(earthquakeEdit);				
				}
			});
		    
		    SharedPreferences preferences = 
		    	PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	// Satellite is the default map type when none is stored.
	    	String mapTypeString = preferences.getString(getString(R.string.mapTypeSettings), 
	    			getString(R.string.SatelliteTypeSetting));
	    	applyMapType(mapTypeString);
            //Prefs
            boolean lowFaultSetting = preferences.getBoolean(getString(R.string.faultsSettings), false);
            boolean highFaultSetting = preferences.getBoolean(getString(R.string.faultsHdSettings), false);
            if (lowFaultSetting || highFaultSetting)
            {
            	// Same argument layout as in the settings dialog: positions 0 and 3 carry the low
            	// and high fault requests.
            	new FaultLayerTask().execute(lowFaultSetting, false, false, highFaultSetting);
            }
            
            boolean showItalyImageOverlay = preferences.getBoolean(getString(R.string.imageOverlaySettings), false);
            if (showItalyImageOverlay)
            	showItalyOverlay();
        
            //Aggiunge marker base
            updateHomeMarkerFromPrefs();
        }
    }
	
	private void setLocationEnabled(boolean enabled)
	{
    	// Without the fine location permission, a request is made and the layer stays off until
    	// onRequestPermissionsResult reports a grant; disabling needs no permission check.
    	if (enabled)
    	{
			if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                		REQUEST_CODE_ACCESS_FINE_LOCATION);
				return;
            }
			map.setMyLocationEnabled(true);	
    	}
    	else
    		map.setMyLocationEnabled(false);									
	}
	
	
	private void setupCameraListener()
	{
		// Permanent listener installed after the initial fit. Every camera change redraws the
		// scale bar and updates visibleBounds; with sequence labels on, it also clears them and
		// reloads, so the numbering covers only the new view.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{	
			@Override
			public void onCameraChange(CameraPosition arg0)
			{
				//invalidates scale bar
				if (scaleBar != null)
				{
					scaleBar.requestLayout();
					scaleBar.invalidate();
				}
				visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
				if (showSequence)
				{
					resetSequence();
		            //Start task
			        new RecentQuakeTask().execute();
				}
			}
		});
	}

	/**
	 * Rebuilds the ten primary circles in the colour for the given map type's group; called from a
	 * background task in changeMapType.
	 */
	private void buildPrimaryBitmaps(int type)
	{
		for (int markerIndex = 0; markerIndex < 10; ++ markerIndex)
        	primaryBitmaps[markerIndex] = createCircleBitmap(markerIndex + 1, 
        		(type != GoogleMap.MAP_TYPE_NORMAL && type != GoogleMap.MAP_TYPE_TERRAIN)?
        				secondaryColor:primaryColor);
	}
	
    /**
     * Replaces the previous selection with an enlarged red circle and a label showing the
     * magnitude. The old pair is removed directly, so this must run on the UI thread.
     */
    private void selectQuake(Marker marker, float magnitude)
    {
        //se mappa non disponibile
    	if (map == null)
    		return;
    	
        //Se presente un marcatore precedente cancellalo dalla mappa
        if (selectedMarker != null)
        {
            selectedMarker.remove();
    		selectedMarker = null;
        }
        //Rimuove anche per label marker se presente
        if (selectedLabelMarker != null)
        {
        	selectedLabelMarker.remove();
    		selectedLabelMarker = null;
        }
        // Same rounding and clamping as for the circle markers: magnitude 9.7 rounds to 10 and
        // uses index 9.
        int markerIndex = Math.round(magnitude);
        if (markerIndex > 9)
        	markerIndex = 9;
        else if (markerIndex < 0)
        	markerIndex = 0;
        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(secondaryBitmaps[markerIndex])).
        		position(marker.getPosition()).anchor(0.5f,0.5f).title("blue");
            
        //aggiugne marker per il terremoto
        selectedMarker = map.addMarker(markerOptions);
        
        // The label shows the float magnitude as text, so 4.5 becomes "4.5". It has no title, so
        // it skips the title checks in the click listener and then returns early there for lack of
        // a markerInfos entry.
        markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(labelIcon.makeIcon(
        		String.valueOf(magnitude)))).position(marker.getPosition()).
            	anchor(labelIcon.getAnchorU(),labelIcon.getAnchorV());
        
        //aggiunge marker dell'etichetta
        selectedLabelMarker = map.addMarker(markerOptions);
     }

    //Manages user preferences from settings menu
	private void showSettingsDialog()
	{
		// Radio button ids are listed in the same order as R.array.mapTypes and mapTypeIndexes,
		// and as view settings 0, 1 and 2.
		final int[] mapTypeRadioButtonSet = {R.id.mapTypeRadioButton, R.id.realTypeRadioButton,
				R.id.terrainTypeRadioButton, R.id.hybridTypeRadioButton};
		final int[] viewRadioButtonSet = {R.id.quakesRadioButton, R.id.sequenceRadioButton,
				R.id.dayRadioButton};
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.map_settings_dialog, null);
		builder.setView(dialogView);
		String mapType = preferences.getString(getString(R.string.mapTypeSettings), getString(R.string.SatelliteTypeSetting));
		final String[] mapTypeArray = getResources().getStringArray(R.array.mapTypes);
		int mapTypeIndex = 0;
		for (; mapTypeIndex < mapTypeArray.length; ++ mapTypeIndex)
		{
			String rbText = mapTypeArray[mapTypeIndex];
			if (rbText.equals(mapType))
				break;
		}
		if (mapTypeIndex >= mapTypeArray.length)
			mapTypeIndex = 0;
		//must enable radiobutton by resource id
		((RadioButton)dialogView.findViewById(mapTypeRadioButtonSet[mapTypeIndex])).setChecked(true);
		final int mapTypeIndex0 = mapTypeIndex;
		
		// The stored view setting is used directly as an index into viewRadioButtonSet, so it must
		// be 0, 1 or 2.
		int viewIndex = preferences.getInt(getString(R.string.viewSetting), 0);
		((RadioButton)dialogView.findViewById(viewRadioButtonSet[viewIndex])).setChecked(true);
		final int viewIndex0 = viewIndex;
		
		boolean low = preferences.getBoolean(getString(R.string.faultsSettings), false);
		boolean zoomed = preferences.getBoolean(getString(R.string.faultsHdSettings), false);
		((CheckBox)dialogView.findViewById(R.id.faultCheckBox)).setChecked(low);
		((CheckBox)dialogView.findViewById(R.id.faultHdCheckBox)).setChecked(zoomed);
		final boolean fault0 = low;
		final boolean zoomed0 = zoomed;
		
		boolean imageOverlay = preferences.getBoolean(
			getString(R.string.imageOverlaySettings), false);
		((CheckBox)dialogView.findViewById(R.id.imageOverlayCheckBox)).setChecked(imageOverlay);
		final boolean imageOverlay0 = imageOverlay;

		boolean showSequence = preferences.getBoolean(
			getString(R.string.showSequenceSetting), false);
		((CheckBox)dialogView.findViewById(R.id.showSequenceCheckBox)).setChecked(showSequence);
		final boolean showSequence0 = showSequence;

		boolean autoRefresh = preferences.getBoolean(
				getString(R.string.autoRefreshSettings), false);
		((CheckBox)dialogView.findViewById(R.id.autoRefreshCheckBox)).setChecked(autoRefresh);
		final boolean autoRefresh0 = autoRefresh;

		boolean circleRings = preferences.getBoolean(
				getString(R.string.rangeRingSettings), true);
		((CheckBox)dialogView.findViewById(R.id.circleRings)).setChecked(circleRings);
		final boolean circleRings0 = circleRings;

		boolean homeVisible = preferences.getBoolean(
				getString(R.string.homeVisibleSettings), true);
		((CheckBox)dialogView.findViewById(R.id.checkBoxHome)).setChecked(homeVisible);
		final boolean homeVisible0 = homeVisible;
		
		boolean locationVisible = preferences.getBoolean(
				getString(R.string.locationSettings), false);
		((CheckBox)dialogView.findViewById(R.id.checkBoxLocation)).setChecked(locationVisible);
		final boolean locationVisible0 = locationVisible;
		
		// Each control is compared with the value captured when the dialog opened, and only
		// changes are stored and acted on. The reload, home marker update and fault loading are
		// deferred until after commit.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				// fullRefresh is set when the view changes, or when the map type changes while
				// view 1 is active, because view 1's label colour depends on the map type.
				boolean fullRefresh = false;
				boolean mapTypeChanged = false, viewChanged = false, lowFaultChanged = false, highFaultChanged = false,
						homeVisibleChanged = false;
				for (int index = 0; index < 4; ++ index)
				{
					RadioButton radioButton = (RadioButton)dialogView.findViewById(mapTypeRadioButtonSet[index]);
					if (radioButton.isChecked())
					{
						editor.putString(getString(R.string.mapTypeSettings), mapTypeArray[index]);
						mapTypeChanged = (index != mapTypeIndex0);
						if (mapTypeChanged)
						{
							applyMapType(mapTypeArray[index]);
							if (viewIndex0 == 1)
								fullRefresh = true;
						}
						break;
					}
				}
				for (int index = 0; index < 3; ++ index)
				{
					RadioButton radioButton = (RadioButton)dialogView.findViewById(viewRadioButtonSet[index]);
					if (radioButton.isChecked())
					{
						editor.putInt(getString(R.string.viewSetting), index);
						viewChanged = (index != viewIndex0);
						if (viewChanged)
						{
							selectIcon(map.getMapType(), index);
							
							fullRefresh = true;
						}
						break;
					}
				}
				final CheckBox faultCheckBox = (CheckBox)dialogView.findViewById(R.id.faultCheckBox);
				// Switching low faults off removes the group now; switching them on is deferred to
				// the FaultLayerTask at the end. The high-resolution box below works the same way
				// with layer 3.
				if (faultCheckBox.isChecked() != fault0)
				{
					editor.putBoolean(getString(R.string.faultsSettings), faultCheckBox.isChecked());
					//adds fault layer
					if (!fault0) 
						lowFaultChanged = true;
					else	
						clearLayerAsync(0);
				}
				final CheckBox faultHdCheckBox = (CheckBox)dialogView.findViewById(R.id.faultHdCheckBox);
				if (faultHdCheckBox.isChecked() != zoomed0)
				{
					editor.putBoolean(getString(R.string.faultsHdSettings), faultHdCheckBox.isChecked());
					//adds fault zoomed layer
					if (!zoomed0) 
						highFaultChanged = true;
					else	
						clearLayerAsync(3);
				}
				//enables or disables application of image overlay
				final CheckBox imageOverlayCheckBox = (CheckBox)dialogView.findViewById(R.id.imageOverlayCheckBox);
				// Turning the overlay on adds it and shows its controls; turning it off removes it
				// and hides them.
				if (imageOverlayCheckBox.isChecked() != imageOverlay0)
				{
					editor.putBoolean(getString(R.string.imageOverlaySettings), imageOverlayCheckBox.isChecked());
					if (!imageOverlay0) 
						//show image overlay
						showItalyOverlay();
					else //remove overlay
						hideOverlayControls();
				}
				
				//enables or disables sequence controls
				final CheckBox showSequenceCheckBox = (CheckBox)dialogView.findViewById(R.id.showSequenceCheckBox);
				// The field is updated at once so camera changes follow it. Turning sequence
				// labels on starts a sequence-only reload; turning them off removes the labels.
				if (showSequenceCheckBox.isChecked() != showSequence0)
				{
					QuakeMapFragment.this.showSequence = showSequenceCheckBox.isChecked();
					editor.putBoolean(getString(R.string.showSequenceSetting), QuakeMapFragment.this.showSequence);
					if (!showSequence0)
						new RecentQuakeTask().execute();
					else
						resetSequence();
				}
				
				//enables or disables auto-refresh
				final CheckBox autoRefreshCheckBox = (CheckBox)dialogView.findViewById(R.id.autoRefreshCheckBox);
				//show auto-refresh details according to checkbox
				detailsButton.setVisibility(autoRefreshCheckBox.isChecked()?View.VISIBLE:View.GONE);
				// The details button follows the checkbox every time OK is pressed. Markers are
				// recoloured only when the setting actually changed, with calendar reset to now
				// when age colours are switched on.
				if (autoRefreshCheckBox.isChecked() != autoRefresh0)
				{
					editor.putBoolean(getString(R.string.autoRefreshSettings), autoRefreshCheckBox.isChecked());
					if (!autoRefresh0)
					{
						//reset colors
						calendar = Calendar.getInstance();
						new MarkerRefreshTask().execute(Boolean.FALSE);
					}
					else
						new MarkerRefreshTask().execute(Boolean.TRUE);
				}
				//enables or disables range rings display
				final CheckBox circleRingsCheckBox = (CheckBox)dialogView.findViewById(R.id.circleRings);
				// Turning rings on goes through redrawFocusRings, which passes runAnyway because
				// the new value is not yet committed when drawRangeRings reads the setting.
				if (circleRingsCheckBox.isChecked() != circleRings0)
				{
					editor.putBoolean(getString(R.string.rangeRingSettings), circleRingsCheckBox.isChecked());
					if (!circleRings0)
						//redraws range rings around the focused marker, if any
						redrawFocusRings();
					else
						//clears range rings from local array of rings
						clearRangeRings();
				}
				//show or hide "home" marker
				final CheckBox homeVisibleCheckBox = (CheckBox)dialogView.findViewById(R.id.checkBoxHome);
				if (homeVisibleCheckBox.isChecked() != homeVisible0)
				{
					editor.putBoolean(getString(R.string.homeVisibleSettings), homeVisibleCheckBox.isChecked());
					homeVisibleChanged = true;					
				}
				//show or hide location
				final CheckBox locationVisibleCheckBox = (CheckBox)dialogView.findViewById(R.id.checkBoxLocation);
				if (locationVisibleCheckBox.isChecked() != locationVisible0)
				{
					editor.putBoolean(getString(R.string.locationSettings), locationVisibleCheckBox.isChecked());
					if (!locationVisible0)
						setLocationEnabled(true);
					else
						setLocationEnabled(false);
				}
				// Committed before the deferred steps, because updateHomeMarkerFromPrefs and
				// loadQuakes read the saved preferences.
				editor.commit();
				if (homeVisibleChanged)
					updateHomeMarkerFromPrefs();
				if (fullRefresh)
					reloadAll();
				// Only the groups switched on in this dialog are loaded, and the task skips any
				// group already flagged as loaded.
				if (highFaultChanged || lowFaultChanged)
				new FaultLayerTask().execute(lowFaultChanged, false, false, highFaultChanged);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{}
		});
		// The link text is HTML from resources; tapping it opens an explanation dialog.
		TextView linkTextView = (TextView)dialogView.findViewById(R.id.linkTextView);
		linkTextView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				DateFormats.showInfoDialog(getActivity(), R.string.settingExplainTitle,R.string.explanationSettings);
			}
		});
		linkTextView.setText(Html.fromHtml(getString(R.string.explainSettings)));				
		final AlertDialog mDialog = builder.create();
		mDialog.show();
	}
	/**
	 * Reads the home setting and updates the marker on the UI thread.
	 */
	public void updateHomeMarkerFromPrefs()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final boolean homeVisible0 = prefs.getBoolean(
				getString(R.string.homeVisibleSettings), true);
		
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//clear home marker, if existent
				updateHomeMarker(homeVisible0);
			}
		});
	}
	private void updateHomeMarker(boolean visible)
	{
		// Any previous marker is removed first, so repeated calls leave at most one home marker.
		if (homeMarker != null)
		{
			homeMarker.remove();
			homeMarker = null;
		}
		// A marker is added only when it is set visible and a last location is known; its "home"
		// title blocks taps in the click listener.
		if (visible && Terremoti.lastLocation != null)
		{			
			MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(android.R.drawable.btn_star_big_on)).position(
					new LatLng(Terremoti.lastLocation.getLatitude(), Terremoti.lastLocation.getLongitude())).anchor(0.5f, 0.5f).title("home");
			homeMarker = map.addMarker(options);
		}
	}
	private void redrawFocusRings()
	{
		// Forces the rings whatever the setting; nothing happens before any quake has been
		// focused.
		if (focusMarker != null)
		drawRangeRings(focusMarker.getPosition(), focusMagnitude, true);
	}
	private void selectIcon(int mapType, int viewIndex)
	{
		// View 0 uses plain labels and view 2 cyan ones; any other view uses yellow on satellite
		// and hybrid maps and blue on normal and terrain maps.
		if (viewIndex == 0)
			currentIcon = plainIcon;
		else if (viewIndex == 2)
			currentIcon = cyanIcon;
		else
		{
			if (mapType != GoogleMap.MAP_TYPE_NORMAL && mapType != GoogleMap.MAP_TYPE_TERRAIN)
				currentIcon = yellowIcon;
			else
				currentIcon = blueIcon;
		}
	}
	private void showItalyOverlay()
	{
        // The image is stretched over fixed bounds. Its initial 0.5 transparency is replaced at
        // once by the seek bar value of 128, which gives about 0.498.
        LatLngBounds newBounds = new LatLngBounds(new LatLng(35.072113, 6.687307),
        		new LatLng(46.982629, 18.646651));
        GroundOverlayOptions overlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.italyoverlay))
        		.positionFromBounds(newBounds).transparency(0.5f);
        italyOverlay = map.addGroundOverlay(overlayOptions);
        transparencySeekBar.setVisibility(View.VISIBLE);
        //creation of transparency seekbar and connection to overlay
        transparencySeekBar.setProgress(128);
        setOverlayTransparency(transparencySeekBar.getProgress());
        legendButton.setVisibility(View.VISIBLE);		
	}
	
	private void hideOverlayControls()
	{
		// Used when the overlay setting is turned off in the dialog; removes the overlay and hides
		// the seek bar and legend.
		italyOverlay.remove();
		transparencySeekBar.setVisibility(View.GONE);
		legendButton.setVisibility(View.GONE);
	}
	
	private void beginTask(int taskId)
	{
		// Shows the activity's progress bar when the first task starts, then counts the task.
		if (pendingTasks == 0 && getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					View progressBar = Terremoti.instance.progressBar;
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
		++ pendingTasks;			
	}
	
	private void endTask(int taskId)
	{
		// Hides the progress bar once the decremented count is zero or below.
		if (-- pendingTasks <= 0 && getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{	
				@Override
				public void run()
				{
					View progressBar = Terremoti.instance.progressBar;
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});						
		}
		pendingTasks = 0;						
	}
}
