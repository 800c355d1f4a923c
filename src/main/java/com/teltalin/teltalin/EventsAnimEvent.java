/*
 * A timed note or chord event, built from a JSON object or copied from another event, and ordered
 * by start time.
 */
package com.teltalin.teltalin;

import org.json.JSONObject;

public class EventsAnimEvent implements Comparable<EventsAnimEvent>
{
	public int note=-1,track,noteLength,startMS,endMS,number,absolute;
	public String finger;
	public String chord="-1";
	
	public String numberString;

	public EventsAnimEvent(EventsAnimEvent obj)
	{
		note=obj.note;
		track=obj.track;
		noteLength=obj.noteLength;
		startMS=obj.startMS;
		endMS=obj.endMS;
		number=obj.number;
		absolute=obj.absolute;
		finger=obj.finger;
		chord=obj.chord;
	}
	/**
	 * Each try block lets a missing or mistyped key keep its default. In the last block, every
	 * field after the first failing key keeps its default.
	 */
	public EventsAnimEvent(JSONObject jObj)
	{
		try 
		{
			number=jObj.getInt("Number");
		} 
		catch (Exception e){}
		try 
		{
			chord=jObj.getString("Chord");
		} 
		catch (Exception e) {}
		try 
		{
			absolute=jObj.getInt("Absolute");
		} 
		catch (Exception e) {}
		

		try 
		{
			endMS=jObj.getInt("END_MS");
			startMS=jObj.getInt("START_MS");
			note=jObj.getInt("Note");
			track=jObj.getInt("Track");
			noteLength=jObj.getInt("NoteLength");
			finger=jObj.getString("Finger");
		} 
		catch (Exception e) {}
	}
	
	/**
	 * Orders by startMS only, so events that start at the same time compare as equal.
	 */
	@Override
	public int compareTo(EventsAnimEvent another) 
	{
		if(startMS<another.startMS)
			return -1;
		else if(startMS>another.startMS)
			return 1;
		return 0;
	}
}
