/*
 * Keeps encrypted copies of a player profile in sync with a remote service through ProfileService,
 * one operation at a time. Callers queue work with startOperation, which runs the matching method
 * on an OperationThread. Each method sends a tagged request, then blocks in waitForResult until
 * onResponse records a reply with the same request code and tag. Results land in the static result
 * field: 0 for success, otherwise negative codes or HTTP statuses. The local and remote copies are
 * stored as encrypted strings and decrypted with cipherKey for merging; keys starting with an
 * underscore are always taken from the caller's data.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.io.IOException;

public class ProfileManager
{

    static ProfileManager      instance       = null;
    /**
     * Body of the last response recorded by onResponse; refreshProfile re-encrypts it into
     * localProfile. resetState sets it to empty.
     */
    private static String      rawProfile;

    private String             localProfile;
    private String             remoteProfile;

    private boolean            ready          = false;

    private String             userKey;
    /**
     * Key handed to GLLib.encrypt and GLLib.decrypt for both profile copies.
     */
    private String             cipherKey      = null;

    /**
     * A value of -1 means no response has been recorded yet; resetState restores it.
     */
    private static int         responseOp     = -1;
    private static String      responseTag;
    private static int         responseStatus;
    private static Exception   lastError      = null;

    /**
     * Shared with OperationThread. busy blocks a second operation, finished tells pollers the last
     * one ended, opCode selects the method, and result holds its return value; result is also
     * written by waitForResult.
     */
    static boolean             busy           = false;
    static boolean             finished       = false;
    static int                 opCode;
    static int                 result;

    /**
     * Polls every 100 ms until the recorded response matches both op and tag, then stores 0, -1 on
     * error, or responseStatus once it exceeds 200. With no matching response within
     * NetworkConfig.readTimeoutMs it stores -1. ProfileService.send runs resetState before the
     * request goes out, so an earlier response cannot end the wait and a quick one is kept.
     */
    private void waitForResult( int op, String tag )
    {
        boolean done;
        int waited = 0;

        do
        {
            done = true;
            // No matching response yet: sleep and count the time. For example, with a 1000 ms
            // timeout the check made after ten sleeps gives up with -1.
            if( responseOp != op || !responseTag.equals( tag ) )
            {
                if( waited >= NetworkConfig.readTimeoutMs )
                {
                    result = -1;
                    return;
                }
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException e )
                {
                }
                waited += 100;
                done = false;
            }
            else if( responseStatus > 200 )
            {
                result = responseStatus;
                return;
            }
            else if( lastError != null )
            {
                // Both exception types only log; any recorded error ends with -1.
                if( "java.io.IOException".equals( lastError.getClass().getName() ) )
                {
                    GLLib.debugLog( "No Internet connection" );
                }
                else if( "java.net.ConnectException".equals( lastError.getClass().getName() ) )
                {
                    GLLib.debugLog( "No Internet connection" );
                }

                result = -1;
                return;
            }
            else if( lastError != null )
            {
                if( "java.io.IOException".equals( lastError.getClass().getName() ) )
                {
                    GLLib.debugLog( "No Internet connection" );
                }
                else if( "java.net.ConnectException".equals( lastError.getClass().getName() ) )
                {
                    GLLib.debugLog( "No Internet connection" );
                }

                result = -1;
                return;
            }
        } while( !done );
        // Reached with a matching response whose status is at most 200 and that carries no error.
        result = 0;
    }

    /**
     * Filters profile in place down to the keys remoteProfile also has, keeping a key only when
     * the caller's value class equals or is a supertype of the remote one, plus every
     * underscore-prefixed key. Example: {_a:1, xp:5, foo:2} against remote {xp:7} becomes {_a:1,
     * xp:5}. Returns -24 and leaves profile unchanged when remoteProfile fails to decrypt.
     */
    private int syncFromRemote( JsonData profile )
    {
        // handling remote profile
        JsonData remote = new JsonData();
        int retVal = decryptInto( remoteProfile, remote );
        if( retVal == 0 )
        {
            JsonData mergedProfile = new JsonData();
            int count = profile.size();
            String[] keys = profile.keys();
            for( int i = 0; i < count; i++ )
            {
                String key = keys[i];
                if( key == null )
                    continue;
                if( key.indexOf( "_" ) == 0 )
                    // fields prefixed with _ are special, they must be
                    // retrieved directly from the local profile
                    mergedProfile.put( key, profile.get( key ) );
                else if( remote.get( key ) != null )
                {
                    if( profile.get( key ).getClass()
                                .isAssignableFrom( remote.get( key ).getClass() ) )
                    {
                        mergedProfile.put( key, profile.get( key ) );
                    }
                }
            }

            profile.parse( mergedProfile.toString() );
        }
        return retVal;
    }

    /**
     * Requires ready, otherwise returns -28. Filters profile through mergeLocal, sends it with
     * operation "set", and refreshes the local copy on success. The return value of mergeLocal is
     * replaced by the server result.
     */
    int pushProfile( JsonData profile, String deviceGUID )
    {
        int result = 0;

        if( !ready )
        {
            result = -28;
        }
        else
        {
            // merge local fields with remote profile into profile
            result = mergeLocal( profile );

            ProfileService.updateProfile( userKey, null, profile.toString(), deviceGUID,
                    "set", "stdUpdateProfile" );
            waitForResult( RequestCodes.UPDATE_PROFILE, "stdUpdateProfile" );

            // Reads the static result set by waitForResult, not the local variable of the same
            // name.
            result = getResult();

            if( result == 0 )
            {
                result = refreshProfile();
            }
        }
        return result;
    }

    /**
     * Decodes the input, decrypts it with cipherKey and parses the text into profile. Returns 0 on
     * success, or -24 when an IOException is thrown; other exceptions propagate to the caller.
     */
    private int decryptInto( String in, JsonData profile )
    {
        int result = -24;
        try
        {
            byte[] encrypted = GLLib.decode( in );
            byte[] decrypted = GLLib.decrypt( encrypted, cipherKey, true );

            // Uses the platform default charset, matching getBytes in encryptProfile.
            profile.parse( new String( decrypted ) );
            result = 0;
        }
        catch( IOException e )
        {

        }
        return result;
    }

    /**
     * Starts an OperationThread for args, where args[0] is an Integer op code, unless an operation
     * is running. Returns false while busy.
     */
    private boolean startAsync( Object[] args )
    {
        boolean result = false;
        if( !busy )
        {
            busy = true;
            finished = false;
            // opCode must be set before the thread starts, because OperationThread.run reads it
            // rather than args[0].
            opCode = ( (Integer)args[0] ).intValue();

            OperationThread thread = new OperationThread( this, args );
            thread.start();
            result = true;
        }
        return result;
    }

    /**
     * Lays the caller's fields over the decrypted local copy and puts the result back into
     * profile. Underscore keys are always applied; other keys are applied only when the remote
     * copy has them with a compatible class. Keys found only in localProfile survive. Returns -24
     * if either copy fails to decrypt, leaving profile unchanged.
     */
    private int mergeLocal( JsonData profile )
    {
        int result = 0;

        JsonData profileLocal = new JsonData();
        JsonData profileRemote = new JsonData();
        result = decryptInto( localProfile, profileLocal );
        if( result == 0 )
        {
            result = decryptInto( remoteProfile, profileRemote );

            if( result == 0 )
            {
                int count = profile.size();
                String[] keys = profile.keys();
                for( int i = 0; i < count; i++ )
                {
                    String key = keys[i];
                    if( key == null )
                        continue;
                    if( key.indexOf( "_" ) == 0 )
                        // fields prefixed with _ are special, they must
                        // be retrieved directly from the local profile
                        profileLocal.put( key, profile.get( key ) );
                    else if( profileRemote.get( key ) != null )
                    {
                        if( profile.get( key ).getClass()
                                    .isAssignableFrom( profileRemote.get( key ).getClass() ) )
                        {
                            profileLocal.put( key, profile.get( key ) );
                        }
                    }
                }

                profile.parse( profileLocal.toString() );
                result = 0;
            }
        }

        return result;
    }

    /**
     * Returns 0 without doing anything when already ready, and -21 when ProfileService reports no
     * connection. Otherwise it stores gamePassword as userKey, builds remoteProfile from fixed
     * values and refreshes. Only a successful refresh sets ready and calls
     * ConfigFlags.markFinished.
     */
    final int createProfile( String gamePassword )
    {
        int result = 0;
        if( ready )
            ;
        else if( !ProfileService.isConnected() )
        {
            result = -21;
        }
        else
        {
            // Cleared first, so a refresh that fails before storing a body leaves no old local
            // copy behind.
            localProfile = "";

            // create a profile filled with placeholder values
            userKey = gamePassword;
            JsonData profile = new JsonData();

            profile.put( "credential", "gllive:myuser" );
            profile.put( "created", "2012-01-10 13:37:17Z" );
            profile.put( "modified", "2012-01-10 13:37:17Z" );
            profile.put( "last_session", "2012-01-10 13:37:17Z" );
            profile.putInt( "total_spent", 123 );
            profile.put( "total_spent_currency", "eur" );
            profile.put( "last_purchase", "2012-01-10 13:37:17Z" );
            profile.put( "adid", "fsdfsfd" );
            profile.put( "operation", "fasdfsdf" );
            JsonData[] devices = new JsonData[1];
            devices[0] = new JsonData();
            devices[0].put( "id", "id" );
            devices[0].put( "model", "Samsung_GT-I9000" );
            devices[0].put( "carrier", "WIFI Country Operation" );
            JsonData[] validStores = new JsonData[2];
            validStores[0] = new JsonData();
            validStores[0].put( "name", "ios" );
            validStores[0].put( "currency", "usd" );
            validStores[1] = new JsonData();
            validStores[1].put( "name", "creditcard" );
            validStores[1].put( "currency", "pes" );
            devices[0].put( "valid_stores", validStores );
            devices[0].put( "download_code", "12312313" );
            profile.put( "devices", devices );
            profile.putInt( "level", 3 );
            profile.putInt( "xp", 1000 );
            profile.putInt( "total_playtime", 144 );
            profile.put( "country", "ca" );
            profile.put( "language", "fr" );
            JsonData inventory = new JsonData();
            inventory.putInt( "cash", 123 );
            inventory.putInt( "coins", 123 );
            profile.put( "inventory", inventory );

            // This encrypted copy becomes the remote copy that syncFromRemote and mergeLocal
            // filter against; it is not sent to the server here.
            remoteProfile = encryptProfile( profile );

            result = refreshProfile();
            if( result == 0 )
            {
                ready = true;
                ConfigFlags.markFinished();
            }
        }

        return result;
    }

    private String encryptProfile( JsonData profile )
    {
        return GLLib.encode( GLLib.encrypt( profile.toString().getBytes(), cipherKey,
                true ) );
    }

    /**
     * Follows the same flow as pushProfile, but filters with syncFromRemote, which keeps no
     * local-only fields, and sends operation "merge".
     */
    final int mergeProfile( JsonData profile, String deviceGUID )
    {
        int result = 0;

        if( !ready )
        {
            result = -28;
        }
        else
        {
            result = syncFromRemote( profile );

            ProfileService.updateProfile( userKey, null, profile.toString(), deviceGUID,
                    "merge", "stdMergeProfile" );

            waitForResult( RequestCodes.UPDATE_PROFILE, "stdMergeProfile" );

            result = getResult();

            if( result == 0 )
            {
                result = refreshProfile();
            }
        }
        return result;
    }

    public static ProfileManager getInstance()
    {
        if( instance == null )
            instance = new ProfileManager();
        return instance;
    }

    /**
     * Clears the recorded response; ProfileService.send calls it before each request.
     * responseStatus is not reset, and onResponse always writes it together with the op and tag.
     */
    static void resetState()
    {
        responseOp = -1;
        rawProfile = "";
        responseTag = "";
        lastError = null;
    }

    /**
     * Fetches the remote profile. On 404 it creates a profile holding total_playtime 0, then
     * fetches again. Any other non-zero result is returned unchanged and localProfile is kept. A
     * successful fetch stores the re-encrypted body as localProfile; an empty body returns -30.
     */
    final int refreshProfile()
    {
        ProfileService.fetchProfile( userKey, null, null, "stdRefreshGetProfile" );
        waitForResult( RequestCodes.GET_PROFILE, "stdRefreshGetProfile" );
        int result = getResult();
        if( result == 0 )
        {
            // all fine
        }
        else if( result == 404 )
        {
            // must instantiate remote profile
            JsonData profile = new JsonData();
            profile.putInt( "total_playtime", 0 );
            ProfileService.updateProfile( userKey, null, profile.toString(), null,
                    "set", "stdRefreshSetProfile" );
            waitForResult( RequestCodes.UPDATE_PROFILE, "stdRefreshSetProfile" );
            result = getResult();
            if( result != 0 )
                return result;

            // re-get
            ProfileService.fetchProfile( userKey, null, null, "stdRefreshGetProfile" );
            waitForResult( RequestCodes.GET_PROFILE, "stdRefreshGetProfile" );
            result = getResult();
            if( result != 0 )
                return result;
        }
        else
            return result;

        // rawProfile holds the body of the last matched response, which here is the GET request.
        if( rawProfile != null && rawProfile.length() > 0 )
        {
            localProfile = encryptProfile( new JsonData( rawProfile ) );

            String dbg = System.getProperty( "DebugMode" );
            if( dbg != null && dbg.equals( "true" ) )
            {

            }
        }
        else
        {
            localProfile = "";
            result = -30;
        }

        return result;
    }

    /**
     * Returns the decrypted local copy without its underscore-prefixed keys, or an empty object if
     * decryption fails.
     */
    private JsonData getLocalFields()
    {
        int retVal = 0;

        JsonData local = new JsonData();
        JsonData all = new JsonData();
        retVal = decryptInto( localProfile, local );
        if( retVal == 0 )
        {
            int count = local.size();
            String[] keys = local.keys();
            for( int i = 0; i < count; i++ )
            {
                String key = keys[i];
                if( key == null )
                    continue;
                if( key.indexOf( "_" ) != 0 )
                    all.put( key, local.get( key ) );
            }
        }

        return all;
    }

    /**
     * Requires ready, otherwise returns -28. Captures the non-underscore local fields before the
     * delete request, deletes the remote profile, writes the captured fields back with "set", then
     * refreshes. Each step runs only if the previous one returned 0.
     */
    final int deleteCTProfile()
    {
        int retVal = 0;
        JsonData fields;
        if( !ready )
            retVal = -28;
        else
        {
            fields = getLocalFields();
            ProfileService.deleteProfile( "stdDelCTDelProfile" );
            waitForResult( RequestCodes.DELETE_PROFILE, "stdDelCTDelProfile" );
            retVal = getResult();
            if( retVal == 0 )
            {
                ProfileService.updateProfile( userKey, null, fields.toString(), null,
                        "set", "stdDelCTSetProfile" );
                waitForResult( RequestCodes.UPDATE_PROFILE, "stdDelCTSetProfile" );
                retVal = getResult();
                if( retVal == 0 )
                    retVal = refreshProfile();
            }
        }

        return retVal;
    }

    /**
     * Requires ready, otherwise returns -28. Deletes the remote profile, then refreshes; if the
     * server then answers 404, refreshProfile recreates the profile with total_playtime 0.
     */
    final int deleteProfile()
    {
        int result = 0;

        if( !ready )
        {
            result = -28;
        }
        else
        {
            ProfileService.deleteProfile( "stdDeleteProfile" );
            waitForResult( RequestCodes.DELETE_PROFILE, "stdDeleteProfile" );
            result = getResult();
            if( result == 0 )
            {
                result = refreshProfile();
            }
        }

        return result;
    }

    /**
     * Sends only the first key of profile. Returns -29 for an empty profile and -31 when filtering
     * refused the field.
     */
    final int setProfileField( JsonData profile, String deviceGUID )
    {
        String field;

        int result = 0;
        if( !ready )
            result = -28;
        else if( profile.size() <= 0 )
            result = -29;
        else
        {
            // Uses the first key in JsonData's key order; any other keys are ignored.
            field = profile.keys()[0];
            JsonData fieldProfile = new JsonData();
            fieldProfile.put( field, profile.get( field ) );

            // merge profile with remote
            result = syncFromRemote( fieldProfile );
            // After syncFromRemote the field remains only if the remote copy has it with a
            // compatible class, and the string comparison confirms its value did not change.
            // Example: {xp:5} is sent when remote has xp; with no remote xp the field is removed
            // and -31 is returned.
            if( fieldProfile.get( field ) != null && String.valueOf( fieldProfile.get( field ) )
                        .compareTo( profile.get( field ).toString() ) == 0 )
            {
                ProfileService.updateProfile( userKey, field,
                        fieldProfile.get( field ).toString(), deviceGUID,
                        "set", "stdSetProfileField" );

                waitForResult( RequestCodes.UPDATE_PROFILE, "stdSetProfileField" );

                result = getResult();

                if( result == 0 )
                {
                    result = refreshProfile();
                }
            }
            else
            {
                result = -31;
            }
        }

        return result;
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Queues a merge, code 5, with tag placed in the slot that mergeProfile receives as
     * deviceGUID.
     */
    public boolean startOperation( JsonData profile, String tag )
    {
        return startAsync( new Object[] { new Integer( 5 ), profile, tag } );
    }

    /**
     * Queues operation op as OperationThread numbers them (0 create with data the game password,
     * 1 refresh, 2 delete and restore, 3 delete, 4 push, 5 merge, 6 set field) with data and
     * deviceGUID as its arguments. Returns false while another operation runs.
     */
    public boolean startOperation( int op, Object data, String deviceGUID )
    {
        return startAsync( new Object[] { new Integer( op ), data, deviceGUID } );
    }

    /** ProfileService's answer to request op with tag: the HTTP status and body, or the error. */
    static void onResponse( int op, String tag, int status, String body, Exception error )
    {
        // Assigns op last; waitForResult takes a matching op and tag as the sign that status, body
        // and error are filled in.
        responseStatus = status;
        rawProfile = body;
        lastError = error;
        responseTag = tag;
        responseOp = op;
    }

    /**
     * Queues a merge with a null deviceGUID.
     */
    public boolean queueMerge( JsonData profile )
    {
        return startOperation( profile, null );
    }

    /**
     * Returns the single static result shared by all operations and by waitForResult.
     */
    public int getResult()
    {
        return result;
    }
}
