/*
 * Models a beacon-triggered event read from a JSON object: the beacon identity (UUID, major,
 * minor), message texts, an action and a TimeWindow that controls when it fires. The window is
 * restored from JSON saved earlier for the same event ID through GDPersitantDataHelper; otherwise
 * it is built from "HH:MM" trigger start and end strings. setEventTriggered fixes concrete open
 * and close dates around the current time and saves them. isTriggered then tests whether now lies
 * between those dates, while isTimeWindowOpen tests only the time of day.
 */
package com.taldato.data;

import com.taldato.utilities.GDPersitantDataHelper;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GDiBeaconEvent {
	
	private int mEventID;
	private String mUUID;
	private int mMajor;
	private int mMinor;
	
	private String mSystemID;
	private String mSystemKey;
	
	private String mMessageTitle;
	private String mMessageBody;
	private String mMessageEngage;
	private String mMessageDismiss;
	
	private String mAction;
	private String mActionType;
	
	private TimeWindow mTimeWindow;
	
	/**
	 * Stores opening and closing times as minutes since midnight, plus optional concrete dates
	 * that are only set by refreshTriggeredWindow, the JSON constructor or the setters.
	 */
	public class TimeWindow
	{
		private boolean 	mSpansMidnight;
		private int 		mOpeningMinutes;
		private int 		mClosingMinutes;
		private Calendar 	mOpenDate;
		private Calendar 	mCloseDate;
		
		public TimeWindow( String openTime, String closeTime )
		{
			// Expects "HH:MM". If parsing fails, the fields not yet parsed stay 0; out-of-range
			// hours or minutes are reset to 0. Example: "22:30" and "02:00" give 1350 and 120, so
			// the window spans midnight.
			String openTimeComponents[] = openTime.split(":");
			String closeTimeComponents[] = closeTime.split(":");

			int openTimeHours = 0, openTimeMinutes = 0, closeTimeHours = 0, closeTimeMinutes = 0;
			
			try
			{
				openTimeHours = Integer.parseInt( openTimeComponents[0] );
				openTimeMinutes = Integer.parseInt( openTimeComponents[1]  );
				
				closeTimeHours = Integer.parseInt( closeTimeComponents[0]  );
				closeTimeMinutes = Integer.parseInt( closeTimeComponents[1]  );
			}
			catch( NumberFormatException e )
			{
				DebugLog.e( "Error parsing TimeWindow openTime or closeTime. Assuming all day." );
				e.printStackTrace();
			}
			
			if( openTimeHours > 23 || openTimeHours < 0 ) openTimeHours = 0;
			if( closeTimeHours > 23 || closeTimeHours < 0 ) closeTimeHours = 0;
			
			if( openTimeMinutes > 59 || openTimeMinutes < 0 ) openTimeMinutes = 0;
			if( closeTimeMinutes > 59 || closeTimeMinutes < 0 ) closeTimeMinutes = 0;
			
			mOpeningMinutes = openTimeHours * 60 + openTimeMinutes;
			mClosingMinutes = closeTimeHours * 60 + closeTimeMinutes;
			mSpansMidnight = (mClosingMinutes < mOpeningMinutes);
			mOpenDate = null;
			mCloseDate = null;
		}
		
		/**
		 * Unlike the string constructor, these values are not range-checked.
		 */
		public TimeWindow( int openHours, int openMinutes, int closeHours, int closeMinutes )
		{
			mSpansMidnight = (closeHours * 60 + closeMinutes < openHours * 60 + openMinutes );
			mOpeningMinutes = openHours * 60 + openMinutes;
			mClosingMinutes = closeHours * 60 + closeMinutes;
			mOpenDate = null;
			mCloseDate = null;
		}
		
		public TimeWindow( JSONObject JSONWindow )
		{
			final Calendar openDate = new GregorianCalendar();
			final Calendar closeDate = new GregorianCalendar();
			
			try
			{
				openDate.setTimeInMillis( JSONWindow.getLong("openDate") );
				closeDate.setTimeInMillis( JSONWindow.getLong("closeDate") );
				// The dates are assigned only after both longs parse, so a failure leaves them
				// null and isTriggered returns false.
				mOpenDate = openDate;
				mCloseDate = closeDate;
				// These keys pair with the opposite fields, matching getJSONObject; changing only
				// one side would swap the opening and closing minutes after a reload.
				mClosingMinutes = JSONWindow.getInt("openingMinutes");
				mOpeningMinutes = JSONWindow.getInt("closingMinutes");
				mSpansMidnight = JSONWindow.getBoolean("spansMidnight");
			}
			catch (JSONException e)
			{
				DebugLog.e( "Error parsing JSON for TimeWindow" );
				e.printStackTrace();
			}
		}		
		
		public void setOpenDate(int Hours, int Minutes )
		{
			mOpeningMinutes = Hours * 60 + Minutes;
			
			Calendar cDate = new GregorianCalendar( Locale.getDefault() );
			
			// Keeps the current month and day but forces the year to 1970; seconds and
			// milliseconds keep the current values.
			cDate.set( Calendar.YEAR, 1970 );
			cDate.set( Calendar.HOUR_OF_DAY, Hours );
			cDate.set( Calendar.MINUTE, Minutes );
			mOpenDate = cDate;
		}
		
		public void setCloseDate(int Hours, int Minutes )
		{
			mClosingMinutes = Hours * 60 + Minutes;
			
			Calendar cDate = new GregorianCalendar( Locale.getDefault() );
			// For a window that spans midnight, the close date is moved to tomorrow; this relies
			// on mSpansMidnight already being set.
			if( mSpansMidnight )
			{
				cDate.add(Calendar.DAY_OF_YEAR, 1);
			}
			cDate.set( Calendar.HOUR_OF_DAY, Hours );
			cDate.set( Calendar.MINUTE, Minutes);
			mCloseDate = cDate;
		}
		
		public boolean isOpen()
		{
			boolean open = false;
			
			Calendar currentDate = new GregorianCalendar();

            int currentTimeInMinutes = (currentDate.get(Calendar.HOUR_OF_DAY) * 60) + currentDate.get(Calendar.MINUTE);
			
			if( mSpansMidnight )
			{
				// Comparisons are strict, so the exact opening and closing minutes count as
				// closed. For example, with 22:30–02:00 (1350, 120), 23:00 (1380) and 01:00 (60)
				// are open, but 22:30 is not.
				if( currentTimeInMinutes > mOpeningMinutes || currentTimeInMinutes < mClosingMinutes )
				{
					open = true;
				}
			}
			else
			{
				if( currentTimeInMinutes > mOpeningMinutes && currentTimeInMinutes < mClosingMinutes )
				{
					open = true;
				}
			}
			
			return open;
		}
		
		public boolean isTriggered()
		{
			boolean triggered = false;
			
			// Returns false until dates exist.
			if( mOpenDate == null || mCloseDate == null ) return( triggered );
			
			final Calendar currentDate = new GregorianCalendar();
			
			// Both branches apply the same test: now must lie strictly between the stored dates.
			if( mSpansMidnight )
			{
				if( currentDate.after( mOpenDate ) && currentDate.before( mCloseDate ) )
				{
					triggered = true;
				}
			}
			else
			{
				if( currentDate.after( mOpenDate ) && currentDate.before( mCloseDate ) )
				{
					triggered = true;
				}
			}
			
			return( triggered );
		}
		
		public void refreshTriggeredWindow()
		{
			Calendar cNow = new GregorianCalendar( Locale.getDefault() );

			Calendar cOpen = new GregorianCalendar( Locale.getDefault() );
			Calendar cClose = new GregorianCalendar( Locale.getDefault() );

			// Clear them to beginning of the day
			cOpen.set( Calendar.HOUR_OF_DAY, 0);
			cOpen.set( Calendar.MINUTE, 0 );
			cOpen.set( Calendar.SECOND, 0 );
			// Adding minutes to today's midnight gives today's opening time; milliseconds still
			// hold the current value.
			cOpen.add( Calendar.MINUTE, mOpeningMinutes );
			
			cClose.set( Calendar.HOUR_OF_DAY, 0);
			cClose.set( Calendar.MINUTE, 0 );
			cClose.set( Calendar.SECOND, 0 );
			cClose.add( Calendar.MINUTE, this.mClosingMinutes );
			
			if( mSpansMidnight )
			{
				// For a window that spans midnight: if now is at or before today's opening, the
				// window started yesterday, so open moves back a day. Otherwise it ends tomorrow.
				// Example with 22:30–02:00: at 01:00 the window is yesterday 22:30 to today 02:00;
				// at 23:00 it is today 22:30 to tomorrow 02:00.
				if( cNow.compareTo(cOpen) <= 0)
				{
					cOpen.add( Calendar.DAY_OF_YEAR, -1 );
				}
				else
				{
					cClose.add( Calendar.DAY_OF_YEAR, 1 );
				}
			}
			
			mOpenDate = (Calendar) cOpen.clone();
			mCloseDate = (Calendar) cClose.clone();
		}
		
		/**
		 * Both dates must be set; setEventTriggered ensures this by refreshing before serialising.
		 */
		public JSONObject getJSONObject()
		{
			JSONObject object = new JSONObject();
			
			try
			{
				object.put( "spansMidnight", mSpansMidnight );
				object.put( "openDate", mOpenDate.getTimeInMillis() );
				object.put( "closeDate", mCloseDate.getTimeInMillis() );
				object.put( "openingMinutes", mClosingMinutes);
				object.put( "closingMinutes", mOpeningMinutes);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return( object );
		}
	}
	
	public GDiBeaconEvent( JSONObject JSONEntry )
	{
		try
		{
            mEventID = JSONEntry.getInt( "eventID" );

            mUUID = JSONEntry.getString( "uuid" );
            mMajor = JSONEntry.getInt( "majorValue" );
            mMinor = JSONEntry.getInt( "minorValue" );

            mSystemID = JSONEntry.getString( "systemID" );
            mSystemKey = JSONEntry.getString( "systemKey" );

            mMessageTitle = JSONEntry.getString( "messageTitle" );
            mMessageBody = JSONEntry.getString( "messageBody" );
            mMessageEngage = JSONEntry.getString( "messageEngage" );
            mMessageDismiss = JSONEntry.getString( "messageDismiss" );

            mAction = JSONEntry.getString( "action" );
            mActionType = JSONEntry.getString( "actionType" );

            // A window saved after an earlier trigger takes priority over the trigger times in the
            // JSON, so the triggered period survives reloading the event list.
            String savedTimeWindowJSONString = GDPersitantDataHelper.getInstance().getSavedTimeWindow( mEventID );

            if( savedTimeWindowJSONString == null )
            {
                mTimeWindow = new TimeWindow(
	                        JSONEntry.getString( "triggerStartTime" ),
	                        JSONEntry.getString( "triggerEndTime" ) );
            }
            else
            {
                JSONObject savedTimeWindowJSON = new JSONObject( savedTimeWindowJSONString );
                mTimeWindow = new TimeWindow( savedTimeWindowJSON );
            }
        }
        catch( JSONException e )
        {
            DebugLog.e("Error with the JSON representation of the iBeacon Event");
            DebugLog.e("Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
    	
    /**
     * UUID, major and minor are joined with colons, so no two beacons share one.
     */
    public String getIdentifier()
    {
    	return( mUUID + ":" + Integer.toString( mMajor ) + ":" + Integer.toString( mMinor ) );
    }

    public int getEventID()
    {
    	return( mEventID );
    }
    
    public String getUUID()
    {
    	return( mUUID );
    }
    
    public int getMajor()
    {
    	return( mMajor );
    }
    
    public int getMinor()
    {
    	return( mMinor );
    }
    
    public String getSystemID()
    {
    	return( mSystemID );
    }
    
    public String getSystemKey()
    {
    	return( mSystemKey );
    }
    
    public String getMajorString()
    {
    	return( Integer.toString( mMajor ) );
    }
    
    public String getMinorString()
    {
    	return( Integer.toString( mMinor ) );
    }
    
    public String getMessageTitle()
    {
    	return( mMessageTitle );
    }
    
    public String getMessageBody()
    {
    	return( mMessageBody );
    }
    
    public String getMessageEngage()
    {
    	return( mMessageEngage );
    }
    
    public String getMessageDismiss()
    {
    	return( mMessageDismiss );
    }
    
    public String getAction()
    {
    	return( mAction );
    }
    
    public String getActionType()
    {
    	return( mActionType );
    }
    
    public void setEventTriggered()
    {
    	// The refresh must come first so the saved JSON carries the new dates; the next
    	// constructor call for this event ID reads them back.
    	mTimeWindow.refreshTriggeredWindow();
    	GDPersitantDataHelper.getInstance().saveTimeWindow( mTimeWindow.getJSONObject().toString(), mEventID );
    }
    
    public boolean isTriggered()
    {
    	// False until setEventTriggered has run or a saved window was loaded.
    	return( mTimeWindow.isTriggered() );
    }
    
    public boolean isTimeWindowOpen()
    {
    	// Checks only the time of day and ignores whether the event has been triggered.
    	return( mTimeWindow.isOpen() );
    }
    
    @Override
    public boolean equals( Object object )
    {
    	boolean is_equal = false;
    	
        if( object instanceof GDiBeaconEvent )
        {
        	GDiBeaconEvent compareObject = (GDiBeaconEvent) object;
        	
            // Compares identity, title, body and action fields; the system ID and key, engage and
            // dismiss texts and the time window are not compared.
            if( this.mEventID == compareObject.getEventID() &&
            	this.mUUID.equals( compareObject.getUUID() ) &&
            	this.mMajor == compareObject.getMajor() &&
            	this.mMinor == compareObject.getMinor() &&
            	this.mMessageTitle.equals( compareObject.getMessageTitle() ) &&
            	this.mMessageBody.equals( compareObject.getMessageBody() ) &&
            	this.mAction.equals( compareObject.getAction() ) &&
            	this.mActionType.equals( compareObject.getActionType() ) )
            {
            	is_equal = true;
            }
        }

    	
    	return( is_equal );
    }
}
