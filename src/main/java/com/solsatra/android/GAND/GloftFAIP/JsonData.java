package com.solsatra.android.GAND.GloftFAIP;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of the profile, over org.json. A JsonData or JsonData[] put here is kept as an
 * org.json object or array, so get returns a value of the same class whether it was put here or
 * parsed from text; ProfileManager's merges compare those classes.
 */
public class JsonData
{
    private JSONObject object = new JSONObject();

    public JsonData()
    {
    }

    public JsonData( String json )
    {
        parse( json );
    }

    /** Replaces the content with the object in json; text that is no JSON object changes nothing. */
    public void parse( String json )
    {
        try
        {
            object = new JSONObject( json );
        }
        catch( JSONException e )
        {
        }
    }

    public void put( String key, Object value )
    {
        if( value instanceof JsonData )
            value = ( (JsonData)value ).object;
        else if( value instanceof JsonData[] )
        {
            JSONArray array = new JSONArray();
            for( JsonData item : (JsonData[])value )
                array.put( item.object );
            value = array;
        }
        try
        {
            object.put( key, value );
        }
        catch( JSONException e )
        {
        }
    }

    public void putInt( String key, int value )
    {
        put( key, Integer.valueOf( value ) );
    }

    /** The value of key (String, Integer, JSONObject, JSONArray, ...), or null. */
    public Object get( String key )
    {
        return object.opt( key );
    }

    public int size()
    {
        return object.length();
    }

    /** The keys in the order they were put or parsed. */
    public String[] keys()
    {
        String[] keys = new String[object.length()];
        Iterator<String> it = object.keys();
        for( int i = 0; it.hasNext(); i++ )
            keys[i] = it.next();
        return keys;
    }

    public String toString()
    {
        return object.toString();
    }
}
