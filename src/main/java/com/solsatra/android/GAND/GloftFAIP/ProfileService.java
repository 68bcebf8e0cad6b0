package com.solsatra.android.GAND.GloftFAIP;

import android.net.Uri;

import app.connection.Connector;
import app.connection.HttpConnection;

import com.solsatra.android.wrapper.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile server's client. Each call sends one request through Connector on its own thread
 * and hands the HTTP status and body, or the error, to ProfileManager.onResponse under its request
 * code and tag. The server (setting profile.url) keeps a profile per user key under
 * /profiles/KEY: GET reads it (404 when there is none), POST sets or merges the whole profile or
 * one field, DELETE removes it.
 */
class ProfileService
{
    /** The key of the last request; deleteProfile acts on it. */
    private static String userKey;

    /** Whether the device has a network to reach the server. */
    static boolean isConnected()
    {
        return AppUtils.isNetworkAvailable();
    }

    static void fetchProfile( String userKey, String field, String deviceGUID, String tag )
    {
        send( RequestCodes.GET_PROFILE, tag, "GET", userKey, "", null );
    }

    /** Sends value as the whole profile (field null) or as one field; action is "set" or "merge". */
    static void updateProfile( String userKey, String field, String value, String deviceGUID,
            String action, String tag )
    {
        String query = "?action=" + action;
        if( field != null )
            query += "&field=" + Uri.encode( field );
        if( deviceGUID != null )
            query += "&device=" + Uri.encode( deviceGUID );
        send( RequestCodes.UPDATE_PROFILE, tag, "POST", userKey, query, value );
    }

    static void deleteProfile( String tag )
    {
        send( RequestCodes.DELETE_PROFILE, tag, "DELETE", userKey, "", null );
    }

    private static void send( final int op, final String tag, final String method, String key,
            String query, final String body )
    {
        userKey = key;
        ProfileManager.resetState();
        final String url = System.getProperty( "profile.url", "https://profile.example" )
                + "/profiles/" + Uri.encode( key ) + query;
        new Thread()
        {
            public void run()
            {
                try
                {
                    HttpConnection connection = (HttpConnection)Connector.open( url );
                    connection.setRequestMethod( method );
                    if( body != null )
                    {
                        OutputStream out = connection.openOutputStream();
                        out.write( body.getBytes( "UTF-8" ) );
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    if( status == 200 )
                    {
                        InputStream in = connection.openInputStream();
                        byte[] chunk = new byte[1024];
                        for( int n; ( n = in.read( chunk ) ) != -1; )
                            text.write( chunk, 0, n );
                        in.close();
                    }
                    connection.close();
                    ProfileManager.onResponse( op, tag, status, text.toString( "UTF-8" ), null );
                }
                catch( Exception e )
                {
                    ProfileManager.onResponse( op, tag, 0, "", e );
                }
            }
        }.start();
    }
}
