/*
 * Shows the earthquake rows of the content provider as a list, loaded in the background by a
 * CursorLoader and drawn by a custom cursor adapter. onCreateLoader builds the query from shared
 * preferences and from the view mode of Terremoti.instance, which picks either the current table
 * or the history table. onLoadFinished hands the cursor to the adapter, and reloadList restarts
 * that same loader. The adapter's bindView reads columns by position, so the projection order in
 * onCreateLoader must not change. Tapping a row opens DatiTerremoto; the map icon, or a result
 * coming back from that screen, switches the pager to page 1 and focuses the quake on the map
 * fragment.
 */
package com.synerex.terremotiitalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.synerex.terremotiitalia.database.TerremotiProvider;

import java.util.Calendar;
import java.util.Date;

import util.DateFormats;

/** 
 * Fragment che presenta l'elenco dei terremoti in forma tabellare
 *
 */
public class EventListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> 
{
	/**
	 * Created in onActivityCreated and null before that, so onLoaderReset and swapCursor depend on
	 * that call having run first.
	 */
	public EventAdapter adapter;
	
	/**
	 * bindView reuses this for every row to work out the local day; setTime resets it each time,
	 * so nothing carries over between rows.
	 */
	Calendar cal = Calendar.getInstance();
	/**
	 * Bound to the looper of the thread that constructs the fragment; reloadList posts through it.
	 */
	Handler handler = new Handler();
	
	/**
	 * Caches the child views of one row so bindView does not look them up again; newView stores it
	 * as the row view's tag.
	 */
	public static class ViewHolder
	{
		public final TextView dateText;
		public final TextView distanceText;
		public final TextView ageText;
		public final TextView districtText;
		public final TextView locationText;
		public final TextView magnitudeText;
		public final TextView populationText;
		public final LinearLayout rowLayout;
		public final ImageView mapButton;
		
		/**
		 * districtText is bound to R.id.location and locationText to R.id.town, so keep these
		 * pairings in mind when the layout changes.
		 */
		public ViewHolder(Context context, View v)
		{
			rowLayout = (LinearLayout) v.findViewById(R.id.row);
			ageText = (TextView) v.findViewById(R.id.age);
			magnitudeText = (TextView) v.findViewById(R.id.magnitude);
			dateText = (TextView) v.findViewById(R.id.date);
			distanceText = (TextView) v.findViewById(R.id.distance);
			locationText = (TextView) v.findViewById(R.id.town);
			populationText = (TextView) v.findViewById(R.id.population);
			districtText = (TextView) v.findViewById(R.id.location);
			mapButton = (ImageView) v.findViewById(R.id.markOnMap);
		}
	}
	
    /**
     * Draws each row itself, because bindView does not call the superclass; the from/to mapping
     * passed to the constructor only has to name columns that exist in the cursor.
     */
    class EventAdapter extends SimpleCursorAdapter 
    {
		public EventAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int i) 
		{
			super(context, layout, c, from, to, i);
		}

		@Override
		public void bindView(View view, Context ct, Cursor c) 
		{
			// Set by newView, so every row view passed here, recycled or new, carries one.
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// Column indexes follow the projection in onCreateLoader: 0 _id, 2 date, 3 latitude, 4
			// longitude, 6 magnitude, 7 district, 8 country, 9 province, 10 town, 11 distance, 12
			// pop20km.
			Date d = new Date(c.getLong(2));
			holder.dateText.setText(DateFormats.dateFormat.format(d));
			
			String distanceString;
			int color;
			try
			{
				float distance = c.getFloat(11);
				// A distance of exactly 0 counts as a position not yet known and goes to the catch
				// branch, together with any read that fails.
				if(distance == 0)
				{
					throw new Exception("to be evaluated");
				}
				else
				{					
					if(distance < 1)
					{
						distanceString = "dist. < 1km !!!";					// if earthquake's distance from the position of the user  < 1 km, notify it to the user
					}
					else
					{												
						// Example: 75.34 gives "dist. 75.3km" in yellow, since it is not under 50
						// but is under 150; 0.6 gives the "< 1km" text in orange.
						distanceString = String.format("dist. %.1fkm", distance);
					}
					
					if(distance < 50) 										//if distance is < 50 display text in orange
						color = Color.rgb(255, 128, 0);
					else if(distance < 150)									//if distance is < 150, display text in yellow
						color = Color.YELLOW;
					else													//if distance is >= 150, display text in white
						color = Color.WHITE;
				}

			}
			catch (Exception e)
			{
					distanceString = "selez. posiz.";							// In the other case position of the user have not been worked out yet
					color = Color.WHITE;
			}
			holder.distanceText.setText(distanceString);					
			holder.distanceText.setTextColor(color);
			
			float magnitude = c.getFloat(6);
			holder.magnitudeText.setText(String.valueOf(magnitude));
			
			// Bands: below 3 yellow, 3 to below 4 amber, 4 to below 6 orange, 6 and above red; for
			// example 4.5 is shown in orange.
			if(magnitude < 3)
			{
				holder.magnitudeText.setTextColor(Color.YELLOW);
			}
			else if(magnitude < 4)
			{
				holder.magnitudeText.setTextColor(Color.rgb(255, 192, 0));
			}
			else if(magnitude < 6)
			{
				holder.magnitudeText.setTextColor(Color.rgb(255, 128, 0));
			}
			else
			{
				holder.magnitudeText.setTextColor(Color.RED);
			}
			
			holder.ageText.setText(DateFormats.formatAge(magnitude, d));
			
			holder.districtText.setText(" - " + c.getString(7));
			
			holder.locationText.setText(DateFormats.formatLocation(c.getString(10), c.getString(9), c.getString(8)));
			
			String popString;
			try
			{
				// A value of -1 or lower means the population is unknown and shows "n.d."; a read
				// that throws shows the same.
				int popol = c.getInt(12);
				if(popol > -1)
				{
					popString = "popol. " + String.valueOf(popol);
				}
				else
					popString = "popol. n.d.";
			}
			catch (Exception e)
			{
				popString = "popol. n.d.";				
			}
			holder.populationText.setText(popString);
			
			// Copied into finals so the click listener keeps this row's values after the cursor
			// moves to other rows.
			final float latitude = c.getFloat(3);
			final float longitude = c.getFloat(4);
			final int eventId = c.getInt(0);
			
			holder.mapButton.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					try
					{				
						// Page 1 of the pager is taken to be the map; any failure to reach the map
						// fragment, such as a null pager adapter, is only logged.
						Terremoti.instance.viewPager.setCurrentItem(1);
						Terremoti.instance.pagerAdapter.mapFragment.focusQuake(latitude, longitude, eventId);
					}
					catch (Exception e)
					{
						Log.d("mdc", "Map Fragment not found");
					}
				}
			});
			
			
			// Alternate the row background from one local day to the next
			if(SettingsActivity.colorListEnabled && Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT)
			{
				// Adding the zone and DST offsets turns the UTC instant into local wall time, so
				// dividing by 86,400,000 ms counts local days; events at 23:30 and 00:30 local
				// time fall on consecutive day numbers and get different backgrounds.
				cal.setTime(d);
				int sourceOffset = cal.get(java.util.Calendar.DST_OFFSET);
				int rawOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
				cal.add(java.util.Calendar.MILLISECOND, sourceOffset + rawOffset);
				
				long day = cal.getTimeInMillis() / (1000 * 60 * 60 * 24);
				// Odd day numbers get black and even ones dark grey; every other case sets black,
				// which recycled row views need so they don't keep an old grey.
				if(day % 2 == 1)
					holder.rowLayout.setBackgroundColor(Color.BLACK);
				else
					holder.rowLayout.setBackgroundColor(0xFF303030);
			}
			else
				holder.rowLayout.setBackgroundColor(Color.BLACK);
		}

		@Override
		public View newView(Context context, Cursor cu, ViewGroup vg) 
		{
			// attachToRoot is false because the ListView adds the row to itself.
			View v = LayoutInflater.from(context).inflate(R.layout.event_list_item, vg, false);
			
			ViewHolder holder = new ViewHolder(context, v);
			v.setTag(holder);
            
			return v;
		}    	
    };
    
	@Override
	public void onListItemClick(ListView l, View v, int position, final long id) 
	{
		// id is the row's _id from the cursor; request code 667 is checked again in
		// onActivityResult.
		Intent intent = new Intent(getActivity(), DatiTerremoto.class);
		intent.putExtra("eventid", id);
		startActivityForResult(intent, 667);		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Starts without a cursor; the loader supplies one through onLoadFinished.
		adapter = new EventAdapter(getActivity(), R.layout.event_list_item, null,
                new String[] { TerremotiProvider._ID, TerremotiProvider.EVENTID, TerremotiProvider.DATE, TerremotiProvider.LATITUDE, TerremotiProvider.LONGITUDE, TerremotiProvider.DEEP, 
								TerremotiProvider.MAGNITUDE, TerremotiProvider.SISMICDISTRICT, TerremotiProvider.COUNTRY, TerremotiProvider.PROVINCE, 
								TerremotiProvider.TOWN, TerremotiProvider.DISTANCE, TerremotiProvider.POP20KM }, 
                new int[] { R.id.town, R.id.town, R.id.town, R.id.town, R.id.town, R.id.town, R.id.town,
								R.id.town, R.id.town, R.id.town, R.id.town, R.id.town, R.id.town }, 0);
		setListAdapter(adapter);
		setEmptyText("lista vuota");

		// Loader 0 is the only one used here; reloadList restarts this same id.
		getLoaderManager().initLoader(0, null, this);	
		
		// Stores this fragment in the pager adapter, so code holding the pager adapter can reach
		// it.
		if(Terremoti.instance != null && Terremoti.instance.pagerAdapter != null)
			Terremoti.instance.pagerAdapter.listFragment = this;
	}
	
	public void reloadList()
	{		
		handler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				// Restarting discards the old query and runs onCreateLoader again, so changed
				// preferences or a new view mode take effect.
				getLoaderManager().restartLoader(0, null, EventListFragment.this);
			}			
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		String[] projection = new String[] { TerremotiProvider._ID, TerremotiProvider.EVENTID, TerremotiProvider.DATE, TerremotiProvider.LATITUDE, TerremotiProvider.LONGITUDE, TerremotiProvider.DEEP, 
											 TerremotiProvider.MAGNITUDE, TerremotiProvider.SISMICDISTRICT, TerremotiProvider.COUNTRY, TerremotiProvider.PROVINCE, 
											 TerremotiProvider.TOWN, TerremotiProvider.DISTANCE, TerremotiProvider.POP20KM };
		// Current mode lists the newest first; the other mode lists the oldest first.
		String order = TerremotiProvider.DATE + (Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT ? " DESC" : " ASC");
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The stored preference is a whole number that is halved, so "5" gives magnitude>=2.5; a
		// value that does not parse as an integer throws here.
		String sel = TerremotiProvider.MAGNITUDE + ">=" + Integer.valueOf(sharedPref.getString(getString(R.string.pref_key_minsismic), SettingsActivity.defaultMinMagnitude)) * 0.5f;
		
		if(Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT)
		{
			Calendar cal = Calendar.getInstance();

			String days = sharedPref.getString(getString(R.string.pref_key_maxdays), SettingsActivity.defaultMaxDays);
			
			// The chosen value is found by its position in the values array, not parsed; a value
			// not in the array falls back to index 6.
			String[] mdValues = getResources().getStringArray(R.array.pref_maxdays_values);
			int n = 0;
			while(n < mdValues.length && !days.equals(mdValues[n]))
				n++;
			if(n >= mdValues.length)
				n = 6;		// default 7 days
			
			// Index to days: 0 to 6 give 1 to 7 days, 7 gives 15, and anything higher gives 30;
			// for example, index 3 means 4 days.
			if(n <= 6)			// Up to 7 days
			{					
				n++;
			}
			else if(n == 7)		// 15 days
			{
				n = 15;
			}
			else				// 30 days
			{
				n = 30;
			}
			
			// Keeps only rows no older than n days before now, measured in milliseconds.
			sel += " AND " + TerremotiProvider.DATE + ">=" + (cal.getTimeInMillis() - 86400000L * n);
			
			String distanceStr = sharedPref.getString(getString(R.string.pref_key_maxdistance), getString(R.string.ovunque));
			
			String[] distValues = getResources().getStringArray(R.array.pref_maxdistance_values);
			n = 0;
			while(n < distValues.length && !distanceStr.equals(distValues[n]))
				n++;
			// An unmatched preference uses the last entry; the limit comes from the parallel
			// integer array at the same index.
			if(n >= distValues.length)
				n = distValues.length - 1;		// default: last value
			
			int distLimit = getResources().getIntArray(R.array.pref_maxdistance_values_calc)[n];
			
			// Rows whose distance is still NULL always pass, so quakes stay visible before a
			// position is known.
			sel += " AND (" + TerremotiProvider.DISTANCE + " IS NULL OR " + TerremotiProvider.DISTANCE + "<=" + distLimit + ")";
		}
		
		// Current mode reads the terremoti table; any other mode reads storico, where only the
		// magnitude filter applies.
		return new CursorLoader(getActivity(), 
							Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT ? TerremotiProvider.TERREMOTI_URI : TerremotiProvider.STORICO_URI, 
							projection, 
							sel, 
							null, order);
				
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) 
	{
		swapCursor(arg0, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) 
	{
		// Drops the reference so the adapter stops reading a cursor the loader is about to close.
		adapter.swapCursor(null);
	}
	
	public void swapCursor(Loader<Cursor> loader, Cursor data) 
	{
        // swapCursor does not close the old cursor, which stays owned by the loader that closes
        // it.
        adapter.swapCursor(data);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only a successful return from the screen started in onListItemClick is handled.
		if(requestCode == 667 && resultCode == Activity.RESULT_OK && data != null)
		{
			Bundle extras = data.getExtras();
			
			if(extras != null)
			{
				float latitude = extras.getFloat("latitude", 0);
				float longitude = extras.getFloat("longitude", 0);
				long eventId = extras.getLong("eventid", -1);
				
				// A latitude of 0, which is also the default when the extra is missing, counts as
				// no position and leaves the pager where it is.
				if(latitude != 0 && Terremoti.instance.pagerAdapter != null && Terremoti.instance.pagerAdapter.mapFragment != null)
				{
					Terremoti.instance.viewPager.setCurrentItem(1);
					Terremoti.instance.pagerAdapter.mapFragment.focusQuake(latitude, longitude, (int)eventId);
				}				
			}
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
