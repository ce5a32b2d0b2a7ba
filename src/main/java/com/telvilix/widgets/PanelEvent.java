/*
 * Turns one panel event JSON object into typed fields: inflate reads the time, description and
 * user or zone details, and the getters return them afterwards. Each instance keeps its own date
 * formatter, set to GMT in the constructor.
 */
package com.telvilix.widgets;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Object that holds information about panel events
 */
public class PanelEvent
{
  private Date mDateEntered;
  private String mDateString;
  private String mEventDescription;
  private String mUserZoneAlias;
  private String mUserZoneType;
  private int mUserZoneNumber;
  /**
   * Reads timestamps with millisecond precision; the trailing Z is matched as literal text, which
   * is why the GMT zone is set separately in the constructor.
   */
  private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  public PanelEvent()
  {
    mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  public Date getDateEntered()
  {
    return mDateEntered;
  }
  
  public String getDateString()
  {
    return mDateString;
  }

  public String getEventDescription()
  {
    return mEventDescription;
  }

  public String getUserZoneAlias()
  {
    return mUserZoneAlias;
  }

  public int getUserZoneNumber()
  {
    return mUserZoneNumber;
  }

  public String getUserZoneType()
  {
    return mUserZoneType;
  }

  public void inflate(JSONObject json)
  {
    String dateStr = json.optString("dateEntered");
    if (!TextUtils.isEmpty(dateStr))
    {
      try
      {
        // The raw text is stored before parsing, so it is kept even when parsing fails and the
        // date falls back to the current time.
        mDateString = dateStr;
        mDateEntered = mDateFormatter.parse(dateStr);        
      }
      catch (ParseException e)
      {
        e.printStackTrace();
        mDateEntered = new Date();
      }
    }
    else
    {
      // optString gives an empty string for a missing key; then only the date becomes now, and
      // mDateString keeps whatever it held before.
      mDateEntered = new Date();
    }

    mEventDescription = json.optString("signalEventDescription");
    mUserZoneType = json.optString("signalUserZoneType");
    mUserZoneAlias = json.optString("signalUserZoneAlias");
    mUserZoneNumber = json.optInt("signalUserZone");
  }
}
