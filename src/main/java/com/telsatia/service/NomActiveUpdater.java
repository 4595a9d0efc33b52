/*
 * Expires stale 'active' flags in the active channel, user and visitor stores. updateActiveObjects
 * reads each store, sets active to false in place on any record (or nested action record) that has
 * been active but not updated for more than five minutes, and gathers the changed top-level
 * objects into one JSON object that goes back through NomDataStore.processApiResponse. While
 * anything is still active it schedules another pass on the main looper about a minute later, and
 * updateId lets only the newest pending pass run. The private helpers report through a shared
 * two-slot boolean array: slot 0 means still active, slot 1 means something was changed.
 */
package com.telsatia.service;

import android.os.Handler;
import android.os.Looper;

import com.telsatia.util.NomLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NomActiveUpdater {

    public static final String TAG = "NomActiveUpdater";

    /**
     * JSON keys read from each record: an active flag with its update time, and nested lookups of
     * users, visitors, channels and actions.
     */
    private static final String ACTIVE_FIELD = "active";
    private static final String TIME_UPDATED_FIELD = "time_updated_msec";
    private static final String CHANNELS_FIELD = "channels";
    private static final String USERS_FIELD = "users";
    private static final String VISITORS_FIELD = "visitors";
    private static final String ACTIONS_FIELD = "actions";

    // Time in milleseconds after which the active field should be set to false
    private static final long activeIntervalMillis = 300000; // Every Five minutes

    // Time in milleseconds between intervals to check for updated active objects in the data store
    private static final long activeCheckIntervalMillis = 60000; // About Once a minute

    /**
     * Delayed re-checks are posted to the main thread's looper, so they run on the main thread.
     */
    Handler activeHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped on each updateActiveObjects call. A delayed callback captures the value and runs only
     * if it still matches, so any earlier pending callback does nothing once another pass has
     * started.
     */
    long updateId = 0;

    /**
     * Judges the record against the current wall-clock time.
     */
    public static boolean isStillActive(JSONObject activeObject) {
        return isStillActive(activeObject, System.currentTimeMillis());
    }

    /**
     * True only when active is true and the record was updated no more than activeIntervalMillis
     * before now. For now 1,000,000 and time_updated_msec 700,000 the gap is 300,000, exactly the
     * limit, so the record is still active. The time is read as a double and truncated to whole
     * milliseconds, and a missing or malformed field gives false.
     */
    public static boolean isStillActive(JSONObject activeObject, long now) {
        try {
            boolean active = activeObject.getBoolean(ACTIVE_FIELD);
            if (active) {
                long time_updated_msec = Double.valueOf(activeObject.getDouble(TIME_UPDATED_FIELD)).longValue();
                return (now - time_updated_msec) <= activeIntervalMillis;
            }
        } catch (JSONException ignore) {
        }
        return false;
    }

    /**
     * Writes result[0], whether the record counts as active after this check, and result[1],
     * whether it was active but stale and must be set to false. Stale records report not active so
     * that callers don't count them. A JSON error reports not active and no update.
     */
    private static void needUpdateActive(JSONObject activeObject, long now, boolean[] result) {
        boolean active = false;
        boolean needUpdate = false;
        try {
            active = activeObject.getBoolean(ACTIVE_FIELD);
            if (!active) {
                needUpdate = false;
            } else {
                long time_updated_msec = Double.valueOf(activeObject.getDouble(TIME_UPDATED_FIELD)).longValue();
                // Strictly greater here, against the <= in isStillActive, so a record exactly
                // 300,000 ms old is neither stale nor inactive.
                needUpdate = (now - time_updated_msec) > activeIntervalMillis;
                // Old would need to be updated, change active status to false so does not count as active status
                if (needUpdate)
                    active = false;
            }
        } catch (JSONException ignore) {
            active = false;
        }

        result[0] = active;
        result[1] = needUpdate;
    }

    /**
     * Walks a lookup whose values are per-member active records. Each stale record is set to false
     * in place, then the record's nested actions are expired too. Afterwards result[0] tells
     * whether any record or action is still active and result[1] whether anything changed. The
     * nested calls overwrite result as scratch space, so the totals are kept in locals and written
     * only at the end.
     */
    private static void updateActiveLookupObjects(JSONObject activeLookup, long now, boolean[] result)
    {
        boolean anyActive = false;
        boolean anyUpdate = false;
        Iterator<String> objKeys = activeLookup.keys();
        while (objKeys.hasNext()) {
            try {
                String objKey = objKeys.next();
                // A value that is not a JSON object throws, and that key is skipped.
                JSONObject activeObj = activeLookup.getJSONObject(objKey);

                needUpdateActive(activeObj, now, result);
                if (result[1]) {
                    try {
                        activeObj.put(ACTIVE_FIELD, false);
                        anyUpdate = true;
                    } catch (JSONException je) {
                        NomLog.d(TAG, "unabled to set active field to false");
                    }
                }
                if (!anyActive && result[0])
                    anyActive = true;

                // Actions are checked even when their parent record was just expired, so stale
                // actions under it are still set to false.
                updateActiveActions(activeObj, now, result);
                if (result[1]) {
                    anyUpdate = true;
                }
                if (!anyActive && result[0])
                    anyActive = true;

            } catch (JSONException je) {
            }
        }
        result[0] = anyActive;
        result[1] = anyUpdate;

    }

    /**
     * Applies the same result contract to one object's actions map and sets each stale action to
     * false in place. An object with no actions field gives false for both slots.
     */
    private static void updateActiveActions(JSONObject actionObject, long now, boolean[] result) {
        boolean anyActive = false;
        boolean anyUpdate = false;
        try {
            JSONObject actions = actionObject.getJSONObject(ACTIONS_FIELD);
            Iterator<String> actionTypes = actions.keys();

            while (actionTypes.hasNext()) {
                try {
                    String actionName = actionTypes.next();
                    JSONObject actionInfo = actions.getJSONObject(actionName);
                    needUpdateActive(actionInfo, now, result);
                    if (result[1]) {
                        actionInfo.put(ACTIVE_FIELD, false);
                        anyUpdate = true;
                    }
                    if (!anyActive && result[0])
                        anyActive = true;
                } catch (JSONException je) {
                }
            }
        } catch (JSONException je) {
        }
        result[0] = anyActive;
        result[1] = anyUpdate;

    }

    NomActiveUpdater() {}

    /**
     * Runs a pass only when no other pass has started since this callback was scheduled.
     */
    private void processActiveObjects(long updateId) {
        if (this.updateId == updateId)
            updateActiveObjects();
    }

    /**
     * Bumps updateId first, which turns any pending callback into a no-op, then scans the three
     * stores with one shared timestamp so that every record is judged against the same now.
     */
    void updateActiveObjects() {

        // Wraps around explicitly at the top of the long range.
        if (updateId >= Long.MAX_VALUE)
            updateId = Long.MIN_VALUE;
        else
            updateId++;


        JSONObject updateJSON = new JSONObject();

        long now = System.currentTimeMillis();
        boolean anyActiveChannels = updateActiveChannels(updateJSON, now);
        boolean anyActiveUsers = updateActiveUsers(updateJSON, now);
        boolean anyActiveVisitors = updateActiveVisitors(updateJSON, now);

        // Only changed top-level objects are fed back, keyed by store name, in the same shape an
        // API response has.
        if (updateJSON.length() > 0) {
            if (NomLog.LoggingEnabled) {
                NomLog.d(TAG, "Update ACTIVE JSON: " + updateJSON);
            }
            NomDataStore.processApiResponse(updateJSON);
        }

        // Rescheduling stops once nothing is active, so a later call to updateActiveObjects is
        // needed to start the cycle again.
        if (anyActiveChannels || anyActiveUsers || anyActiveVisitors) {
            // Captured so that the callback can tell whether another pass has replaced it.
            final long currentUpdateId = updateId;
            activeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processActiveObjects(currentUpdateId);
                }
            }, activeCheckIntervalMillis);
        }

    }

    /**
     * For each active channel, expires its users and visitors lookups. A channel changed in either
     * lookup is added whole to the active_channels array in updateJSON. Returns whether any member
     * or action in any channel is still active.
     */
    private boolean updateActiveChannels(JSONObject updateJSON, long now) {
        JSONArray updatedChannels = new JSONArray();
        boolean anyActiveChannels = false;
        Map<Integer, JSONObject> activeChannels = NomDataStore.storeByName(NomStore.active_channels);
        boolean[] activeStatus = new boolean[2];
        for (Map.Entry<Integer, JSONObject> entry : activeChannels.entrySet()) {
            boolean channelUpdated = false;
            JSONObject activeChannel = entry.getValue();

            JSONObject channelUsers = activeChannel.optJSONObject(USERS_FIELD);
            if (channelUsers != null) {
                updateActiveLookupObjects(channelUsers, now, activeStatus);
                if (activeStatus[1]) {
                    channelUpdated = true;
                }
                if (!anyActiveChannels && activeStatus[0])
                    anyActiveChannels = true;
            }

            JSONObject channelVisitors = activeChannel.optJSONObject(VISITORS_FIELD);
            if (channelVisitors != null) {
                updateActiveLookupObjects(channelVisitors, now, activeStatus);
                if (activeStatus[1]) {
                    channelUpdated = true;
                }
                if (!anyActiveChannels && activeStatus[0])
                    anyActiveChannels = true;
            }

            if (channelUpdated) {
                updatedChannels.put(activeChannel);
            }
        }

        if (updatedChannels.length() > 0) {
            try {
                // The key is the string form of the store, the same name used to read it.
                updateJSON.put(NomStore.active_channels.toString(), updatedChannels);
            } catch (JSONException je) {
                NomLog.d(TAG, "unabled to set active_channels field");
            }
        }
        return anyActiveChannels;
    }

    /**
     * Follows the same pattern as channels, but over each user's channels lookup plus the user's
     * own actions, and collects the changed users under active_users.
     */
    private boolean updateActiveUsers(JSONObject updateJSON, long now) {
        JSONArray updatedUsers = new JSONArray();
        boolean anyActiveUsers = false;
        Map<Integer, JSONObject> activeUsers = NomDataStore.storeByName(NomStore.active_users);
        boolean[] activeStatus = new boolean[2];
        for (Map.Entry<Integer, JSONObject> entry : activeUsers.entrySet()) {
            boolean activeUserUpdated = false;
            JSONObject activeUser = entry.getValue();

            JSONObject activeUserChannels = activeUser.optJSONObject(CHANNELS_FIELD);
            if (activeUserChannels != null) {
                updateActiveLookupObjects(activeUserChannels, now, activeStatus);
                if (activeStatus[1]) {
                    activeUserUpdated = true;
                }
                if (!anyActiveUsers && activeStatus[0])
                    anyActiveUsers = true;
            }

            updateActiveActions(activeUser, now, activeStatus);
            if (activeStatus[1])
                activeUserUpdated = true;
            if (!anyActiveUsers && activeStatus[0])
                anyActiveUsers = true;

            if (activeUserUpdated) {
                updatedUsers.put(activeUser);
            }
        }

        if (updatedUsers.length() > 0) {
            try {
                updateJSON.put(NomStore.active_users.toString(), updatedUsers);
            } catch (JSONException je) {
                NomLog.d(TAG, "unabled to set active_users field");
            }
        }
        return anyActiveUsers;
    }

    /**
     * Same as for users, applied to the active_visitors store and its channels and actions.
     */
    private boolean updateActiveVisitors(JSONObject updateJSON, long now) {
        JSONArray updatedVisitors = new JSONArray();
        boolean anyActiveVisitors = false;
        Map<Integer, JSONObject> activeVisitors = NomDataStore.storeByName(NomStore.active_visitors);
        boolean[] activeStatus = new boolean[2];
        for (Map.Entry<Integer, JSONObject> entry : activeVisitors.entrySet()) {
            boolean visitorUpdated = false;
            JSONObject activeVisitor = entry.getValue();

            JSONObject visitorChannels = activeVisitor.optJSONObject(CHANNELS_FIELD);

            if (visitorChannels != null) {
                updateActiveLookupObjects(visitorChannels, now, activeStatus);
                if (activeStatus[1]) {
                    visitorUpdated = true;
                }
                if (!anyActiveVisitors && activeStatus[0])
                    anyActiveVisitors = true;
            }

            updateActiveActions(activeVisitor, now, activeStatus);
            if (activeStatus[1])
                    visitorUpdated = true;
            if (!anyActiveVisitors && activeStatus[0])
                anyActiveVisitors = true;

            if (visitorUpdated) {
                updatedVisitors.put(activeVisitor);
            }
        }

        if (updatedVisitors.length() > 0) {
            try {
                updateJSON.put(NomStore.active_visitors.toString(), updatedVisitors);
            } catch (JSONException je) {
                NomLog.d(TAG, "unabled to set active_visitors field");
            }
        }
        return anyActiveVisitors;
    }

}
