/*
 * Builds a list of beacon events from a JSON array and answers lookups over it. It finds the
 * events that match a sighted beacon and lists the distinct beacons, either with full identity or
 * by UUID and major only, as string maps. It also marks matching events as triggered, which
 * refreshes and persists their time windows. Array entries that cannot be read are logged and
 * skipped, so the list may be shorter than the array.
 */
package com.taldato.data;

import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GDiBeaconEventList {
	private List<GDiBeaconEvent> miBeaconEventList = new ArrayList<GDiBeaconEvent>();

	public GDiBeaconEventList( JSONArray JSONEventList )
	{
		final int JSONListLength = JSONEventList.length();
		int i;
		
		for( i = 0; i < JSONListLength; ++i )
		{
			try
			{
				// Each element has its own try block, so one bad entry does not stop the rest.
				miBeaconEventList.add( new GDiBeaconEvent( JSONEventList.getJSONObject( i ) ) );
			}
			catch( JSONException e )
			{
				DebugLog.e("Error with getting the JSON representation for the iBeacon Events");
				DebugLog.e("Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}
	
	public GDiBeaconEvent[] getiBeaconEvents( final String UUID, final int Major, final int Minor )
	{
		ArrayList<GDiBeaconEvent> tempList = new ArrayList<GDiBeaconEvent>();

		for( GDiBeaconEvent iBeaconEvent : miBeaconEventList )
		{
			final String eventUUID = iBeaconEvent.getUUID();
			final int eventMajor = iBeaconEvent.getMajor();
			final int eventMinor = iBeaconEvent.getMinor();
			
			// The UUID is compared ignoring case. A major or minor of 0 on either side acts as a
			// wildcard: an event with major 0 matches a beacon with major 5, but a query for major
			// 3 does not match an event with major 5.
			if( UUID.equalsIgnoreCase( eventUUID ) &&
				( Major == 0 || eventMajor == 0 || Major == eventMajor ) &&
				( Minor == 0 || eventMinor == 0 || Minor == eventMinor ) )
			{
				tempList.add( iBeaconEvent );
			}
		}
		
		
		return( tempList.toArray( new GDiBeaconEvent[tempList.size()] ) );
	}
	
	public HashMap<String, String> [] getUniqueiBeaconEventIdentifiers()
	{
		// Keyed by the event's identifier, so events sharing a beacon collapse into one entry.
		// HashMap leaves the result order unspecified.
		HashMap<String, HashMap<String, String>> uniqueIdentifierMap = new HashMap<String, HashMap<String, String>>();
		
		for( GDiBeaconEvent iBeaconEvent : miBeaconEventList )
		{
			final String UUID = iBeaconEvent.getUUID();
			final String major = iBeaconEvent.getMajorString();
			final String minor = iBeaconEvent.getMinorString();
			final String identifier = iBeaconEvent.getIdentifier();
			
			HashMap<String, String> identifierMap = new HashMap<String, String>();
			
			identifierMap.put( "uuid", UUID);
			identifierMap.put( "majorValue", major );
			identifierMap.put( "minorValue", minor );			
			uniqueIdentifierMap.put( identifier, identifierMap );
		}
		ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>( uniqueIdentifierMap.values() );
		
		return( tempArrayList.toArray( new HashMap[tempArrayList.size()]) );
	}
	
	public HashMap<String, String> [] getMajorLevelUniqueiBeaconEventIdentifiers()
	{
		HashMap<String, HashMap<String, String>> uniqueIdentifierMap = new HashMap<String, HashMap<String, String>>();
		
		for( GDiBeaconEvent iBeaconEvent : miBeaconEventList )
		{
			final String UUID = iBeaconEvent.getUUID();
			final String major = iBeaconEvent.getMajorString();
			// The key is the UUID text followed directly by the major digits. A later event with
			// the same key replaces the earlier map, which holds the same values.
			final String identifier = UUID + major;
			
			HashMap<String, String> identifierMap = new HashMap<String, String>();
			
			identifierMap.put( "uuid", UUID);
			identifierMap.put( "majorValue", major );			
			uniqueIdentifierMap.put( identifier, identifierMap );
		}
		ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>( uniqueIdentifierMap.values() );
		
		return( tempArrayList.toArray( new HashMap[tempArrayList.size()]) );
	}
	
	/**
	 * Matching uses equals, so every list entry equal to the given event is refreshed and
	 * persisted, not just that instance.
	 */
	public void setEventTriggered( GDiBeaconEvent beaconEvent )
	{
		for( GDiBeaconEvent iBeaconEvent : miBeaconEventList )
		{
			if( iBeaconEvent.equals( beaconEvent ) )
			{
				iBeaconEvent.setEventTriggered();
			}
		}
	}
}
