/*
 * Applies a tracking configuration delivered as JSON and persists it. resyncJsonConfig accepts a
 * string only when no update is running and it differs from the last accepted one. parseJsonConfig
 * then resets the disabled-event list, send interval and package limit to defaults before applying
 * whichever fields are present. Settings are written into the tracker instance and static fields
 * of GlotTrackingManager and EventSender. The accepted JSON is encrypted by the tracker and saved
 * to GLOT_TRACKING, which getConfigFromFile reads back through the same resync path.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HestiaConfigManager
{
    /**
     * Fetched lazily; it must be set before parsing, because the interval update dereferences it.
     */
    private static GlotTrackingManager tracker = null;
    /**
     * Integer event ids; null means no event is disabled.
     */
    private static Vector deactivatedEvents = null;
    /**
     * Last accepted config; starting empty means any non-empty first input counts as new.
     */
    private static String jsonConfig = "";
    /**
     * Blocks a second resync while one is being parsed; it is cleared either below or in
     * parseJsonConfig's finally.
     */
    private static boolean updateInProgress = false;

    private static void updateDeactivatedEvents(Set events)
    {
        // A null or empty set clears the list, logging only if a list existed.
        if (events == null || events.isEmpty())
        {
            if (deactivatedEvents != null)
            {
                deactivatedEvents = null;
                FileUtils.log("[HestiaConfigManager][UpdateDeactivatedEventsList] List is empty for now!");
            }
        }
        else
        {
            if (deactivatedEvents == null)
                deactivatedEvents = new Vector();

            // Clearing first makes this a replacement of the old list rather than a merge.
            deactivatedEvents.clear();
            deactivatedEvents.addAll(events);

            FileUtils.log("[HestiaConfigManager][UpdateDeactivatedEventsList] Deactivated events list updated: " + deactivatedEvents.toString());
        }
    }

    public static boolean resyncJsonConfig(String json)
    {
        boolean result = false;

        if (updateInProgress)
            FileUtils.log("[HestiaConfigManager][ResyncJsonConfig] Update is in progress!");
        else
        {
            updateInProgress = true;

            if (tracker == null)
                tracker = GlotTrackingManager.getInstance();

            // On identical input the flag is released here, since parseJsonConfig, whose finally
            // would release it, is not called.
            if (jsonConfig.compareTo(json) != 0)
            {
                jsonConfig = json;
                FileUtils.log("[HestiaConfigManager][ResyncJsonConfig] JsonConfig received: " + jsonConfig);
                parseJsonConfig();

                // True means the string was accepted, even if parsing then failed and was only
                // logged.
                result = true;
            }
            else
            {
                FileUtils.log("[HestiaConfigManager][ResyncJsonConfig] No new update!");
                updateInProgress = false;
            }
        }

        return result;
    }

    private static void updateNetworkSendInterval(int value)
    {
        if (tracker.networkSendInterval != value)
        {
            tracker.networkSendInterval = value;
            tracker.nextSendTimer = value;
            FileUtils.log("[HestiaConfigManager][UpdateNetworkSendInterval] Network send interval updated: " + value);
        }
    }

    private static void updateNetworkPackagesLimit(int value)
    {
        if (EventSender.networkPackagesLimit != value)
        {
            EventSender.networkPackagesLimit = value;
            FileUtils.log("[HestiaConfigManager][UpdateNetworkPackagesLimit] Network packages limit updated: " + value);
        }
    }

    private static void updateMaxEventsOfOneType(int value)
    {
        if (GlotTrackingManager.maxEventsOfOneType != value)
        {
            GlotTrackingManager.maxEventsOfOneType = value;
            FileUtils.log("[HestiaConfigManager][UpdateMaxEventsOfOneType] Max events of one type updated: " + value);
        }
    }

    public static boolean isEventDeactivated(int id)
    {
        boolean result = false;

        // The int id is autoboxed to Integer, matching the Integers stored from getInt.
        if (deactivatedEvents != null && !deactivatedEvents.isEmpty())
            result = deactivatedEvents.contains(id);

        return result;
    }

    private static void parseJsonConfig()
    {
        try
        {
            final JSONObject obj = new JSONObject(jsonConfig);

            // Defaults are applied first, so fields missing from the new config revert instead of
            // keeping old values; maxEventsOfOneType is not reset.
            updateDeactivatedEvents(null);
            updateNetworkSendInterval(GlotTrackingManager.minNetworkSendInterval);
            updateNetworkPackagesLimit(NetworkConfig.maxEventsPerMessage);

            if (obj.has("disabled_events"))
            {
                final JSONArray array = obj.getJSONArray("disabled_events");
                final int size = array.length();
                // The set drops duplicates, e.g. [3,3,7] becomes {3,7}.
                final Set ids = new HashSet();

                for (int i = 0; i < size; ++i)
                    ids.add(array.getInt(i));

                if (!ids.isEmpty())
                    updateDeactivatedEvents(ids);
            }
            else
                FileUtils.log("[HestiaConfigManager][ParseJsonConfig] the Hestia config does not contain disabled_events field!");

            if (obj.has("network_send_interval"))
            {
                // seconds in the config, milliseconds internally
                int value = obj.getInt("network_send_interval") * 1000;

                // For example, 0 seconds gives 0 ms, which is raised to the minimum.
                if (value < GlotTrackingManager.minNetworkSendInterval)
                    value = GlotTrackingManager.minNetworkSendInterval;

                if (value != tracker.networkSendInterval)
                    updateNetworkSendInterval(value);
            }

            if (obj.has("network_max_events_per_package"))
            {
                final int value = obj.getInt("network_max_events_per_package");

                if (value != EventSender.networkPackagesLimit)
                    updateNetworkPackagesLimit(value);
            }

            if (obj.has("max_events_of_one_type"))
            {
                final int value = obj.getInt("max_events_of_one_type");

                if (value != GlotTrackingManager.maxEventsOfOneType)
                    updateMaxEventsOfOneType(value);
            }

            // Reached only when every field parsed, so the file holds the last fully parsed
            // config.
            writeConfigToFile();
        }
        catch(JSONException ex)
        {
            FileUtils.logError("HestiaConfigManager.ParseJsonConfig: cannot parse json config!!!" + '\n' + jsonConfig);
            FileUtils.log(ex.getMessage());
        }
        finally
        {
            // Runs on success and on JSON failure alike, so the guard is always released.
            updateInProgress = false;
        }
    }

    private static void writeConfigToFile()
    {
        byte[] dataBuffer = jsonConfig.getBytes(Charset.forName("UTF-8"));

        if (tracker == null)
            tracker = GlotTrackingManager.getInstance();

        // The UTF-8 bytes are turned back into a string for encryptPayload, and its result is
        // encoded as UTF-8 for writing.
        dataBuffer = tracker.encryptPayload(new String (dataBuffer, Charset.forName("UTF-8"))).getBytes(Charset.forName("UTF-8"));

        if (!FileUtils.writeFile("GLOT_TRACKING", dataBuffer))
            FileUtils.logError("HestiaConfigManager.WriteConfigToFile: cannot save 'GLOT_TRACKING' file!!!");
    }

    public static void getConfigFromFile()
    {
        final byte[] buffer = FileUtils.readFile("GLOT_TRACKING");

        if (buffer != null)
        {
            String result = FileUtils.bytesToString(buffer, 0);

            if (tracker == null)
                tracker = GlotTrackingManager.getInstance();

            // Plain-text content is passed on unchanged; only content with this prefix is
            // decrypted.
            if (result.startsWith("JavaGLOTv3Encrypted"))
                result = tracker.decryptPayload(result);

            // The result is ignored; content equal to the current config is not parsed again.
            resyncJsonConfig(result);
        }
        else
            FileUtils.logError("HestiaConfigManager.GetConfigFromFile: cannot read config GLOT_TRACKING' file!!!");
    }
}
