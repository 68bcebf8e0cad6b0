package com.solsatra.android.GAND.GloftFAIP;

import app.address.MessageConnection;
import app.address.TextMessage;
import app.connection.Connector;

import java.util.Timer;

/**
 * The SMS step of a purchase: one text over the sms: connection. SmsTimeoutTask closes the
 * connection when the send takes longer than TIMEOUT_MS.
 */
class SmsPayment
{
    static final long TIMEOUT_MS = 30000;

    static boolean completed;
    static boolean timedOut;
    static MessageConnection connection;

    /** Sends text to address ("sms://number"); true once it went out in time. */
    static boolean buy( String address, String text )
    {
        completed = false;
        timedOut = false;
        Timer timer = new Timer();
        try
        {
            connection = (MessageConnection)Connector.open( address );
            timer.schedule( new SmsTimeoutTask(), TIMEOUT_MS );
            TextMessage message = (TextMessage)connection.newMessage( address );
            message.setPayloadText( text );
            connection.send( message );
            completed = !timedOut;
            connection.close();
        }
        catch( Exception e )
        {
            logWarning( "PaySMS.buy: " + e );
        }
        timer.cancel();
        log( "PaySMS.buy: " + address + ( completed ? " sent" : " failed" ) );
        return completed;
    }

    static void log( String message )
    {
        GLLib.debugLog( message );
    }

    static void logWarning( String message )
    {
        GLLib.logError( message );
    }
}
