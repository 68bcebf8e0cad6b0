/*
 * Plain holder pairing an integer id and type with a JSONObject payload; toString returns only the
 * JSON text, not id or type.
 */
package com.solsatra.android.GAND.GloftFAIP;

import org.json.JSONObject;

public class JsonItem
{
    public int        id;
    public int        type;
    public JSONObject json;

    public JsonItem()
    {
        json = new JSONObject();
    }

    public JsonItem(int id, int type)
    {
        this.id = id;
        this.type = type;
        json = new JSONObject();
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
