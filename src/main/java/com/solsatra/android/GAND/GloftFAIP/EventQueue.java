package com.solsatra.android.GAND.GloftFAIP;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker's events waiting to be sent, in send order. High-priority events (type 1) go ahead
 * of the others; a batched event (type 2) is counted into a waiting one of its type with the same
 * parameter values while that one's count is below the descriptor's batch size. A flush marker
 * (type 3) has the sender send the next package. The file glot_queue keeps the waiting events;
 * it is written only once getConfigFromFile has read what the last run left in it.
 */
public class EventQueue {
    private static final String FILE = "glot_queue";
    private final GlotTrackingManager tracker;
    private final LinkedList<JsonItem> items = new LinkedList<JsonItem>();
    private boolean loaded;

    public EventQueue(GlotTrackingManager tracker) {
        this.tracker = tracker;
    }

    /** Queues the event, first of all with atFront; with save the waiting events are written to their file. */
    public void add(JsonItem item, boolean save, boolean atFront) {
        if (item.type == 3) {
            tracker.eventSender.flush();
            return;
        }
        synchronized (this) {
            if (atFront) {
                items.addFirst(item);
            } else if (item.type == 1) {
                int i = 0;
                while (i < items.size() && items.get(i).type == 1)
                    i++;
                items.add(i, item);
            } else if (item.type != 2 || !countIn(item)) {
                items.addLast(item);
            }
            if (save)
                save();
        }
    }

    private boolean countIn(JsonItem item) {
        try {
            JSONObject desc = tracker.eventDescriptors.getJSONObject("" + item.id);
            int size = desc.has("batch_size") ? desc.getInt("batch_size") : desc.getInt("pointcut_batch_size");
            JSONArray params = desc.getJSONArray("params");
            JSONObject data = item.json.getJSONObject("data");
            for (JsonItem waiting : items) {
                JSONObject waitingData = waiting.json.getJSONObject("data");
                if (waiting.type != 2 || waiting.id != item.id || waitingData.getInt("count") >= size)
                    continue;
                boolean same = true;
                for (int i = 0; i < params.length() && same; i++) {
                    String key = params.getJSONObject(i).getString(NetworkConfig.useCompression ? "k" : "p");
                    same = String.valueOf(data.opt(key)).equals(String.valueOf(waitingData.opt(key)));
                }
                if (same) {
                    waitingData.put("count", waitingData.getInt("count") + 1);
                    return true;
                }
            }
        } catch (JSONException e) {
            FileUtils.logError("EventQueue: cannot batch event " + item.id + ": " + e.getMessage());
        }
        return false;
    }

    /** Takes up to max waiting events; those the remote config deactivated are dropped. */
    public synchronized List<JsonItem> take(int max) {
        List<JsonItem> taken = new ArrayList<JsonItem>();
        while (!items.isEmpty() && taken.size() < max) {
            JsonItem item = items.removeFirst();
            if (HestiaConfigManager.isEventDeactivated(item.id))
                FileUtils.logDebug("EventQueue: event " + item.id + " is deactivated, not sent");
            else
                taken.add(item);
        }
        save();
        return taken;
    }

    private void save() {
        if (!loaded)
            return;
        JSONArray array = new JSONArray();
        try {
            for (JsonItem item : items)
                array.put(new JSONObject().put("id", item.id).put("type", item.type).put("json", item.json));
        } catch (JSONException e) {
            FileUtils.logException(e);
        }
        if (!FileUtils.writeFile(FILE, array.toString().getBytes(Charset.forName("UTF-8"))))
            FileUtils.logError("EventQueue: cannot save '" + FILE + "' file!");
    }

    /** Puts the events that the last run left waiting ahead of those queued since. */
    public synchronized void getConfigFromFile() {
        byte[] data = FileUtils.readFile(FILE);
        loaded = true;
        if (data != null) {
            try {
                JSONArray array = new JSONArray(FileUtils.bytesToString(data, 0));
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONObject saved = array.getJSONObject(i);
                    JsonItem item = new JsonItem(saved.getInt("id"), saved.getInt("type"));
                    item.json = saved.getJSONObject("json");
                    items.addFirst(item);
                }
            } catch (JSONException e) {
                FileUtils.logError("EventQueue: broken '" + FILE + "' file: " + e.getMessage());
            }
        }
        save();
    }

    public synchronized void shutdown() {
        save();
    }
}
