/*
 * Turns the live per-user actions of one channel's active_channels entry into alerts and decides
 * which one to display. updateData triggers refreshAlerts, which scans actions in a fixed priority
 * order, feeds each one to an AlertStateMachine, and stores any resulting Command before notifying
 * listeners on the "alert" key. While an alert is showing, refreshAlerts reposts itself on the
 * main-looper Handler every 5000 ms. The updateId counter ensures only the most recently scheduled
 * check actually runs. Users on the ignore list are skipped, and an optional story or postcard id
 * restricts which non-posting actions count.
 */
package com.telsatia.viewmodel;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.telsatia.service.NomActiveUpdater;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertViewModel extends JSONViewModel {

    private final String ALERT_KEY = "alert";
    /**
     * Serves both as the minimum time an alert stays before a timeout may hide or replace it, and
     * as the delay between scheduled re-checks.
     */
    private final static long activeCheckIntervalMillis = 5000;
    /**
     * Scan order for refreshAlerts: the first action whose alert makes the state machine issue a
     * command wins that refresh.
     */
    private final static Action[] alertPriorities = {Action.posting, Action.typing, Action.hearted, Action.viewing};

    /**
     * Used by getUserActions to look up this channel's entry in the active_channels store.
     */
    private final int channelId;

    /**
     * Holds the JSON key, "story_id" or "postcard_id", which together with keyId filters actions;
     * a null keyType or a keyId of 0 disables the filter.
     */
    private final String keyType;
    private final int keyId;
    /**
     * Incremented on every refresh. A delayed check runs only if this still equals the value
     * captured when that check was posted.
     */
    private long updateId;
    private Handler handler;
    private AlertStateMachine stateMachine;

    /**
     * Holds the last command issued by the state machine, exposed through getCurrentAlert and
     * getCurrentDisplayType.
     */
    private Command currentAlertCommand;
    /**
     * Holds the time that command was issued, compared against activeCheckIntervalMillis to decide
     * on a timeout.
     */
    private long currentAlertMillis;
    private final HashSet<Integer> ignoredUserIds;

    public enum AlertType {
        story, postcard;

        /**
         * Names the key in an action object that holds the story or postcard id that action
         * concerns.
         */
        String keyType() {
            String key;
            switch (this) {
                case story:
                    key = "story_id";
                    break;
                case postcard:
                    key = "postcard_id";
                    break;
                default:
                    key = null;
                    break;
            }
            return key;
        }
    }

    public enum Action {
        posting, typing, viewing, hearted;

        /**
         * handleNewAlert uses these numbers to decide whether a new alert may displace the queued
         * one; posting at 400 outranks typing at 300.
         */
        int getPriority() {
            int priority;
            switch (this) {
                case posting:
                    priority = 400;
                    break;
                case typing:
                    priority = 300;
                    break;
                case hearted:
                    priority = 200;
                    break;
                case viewing:
                    priority = 100;
                    break;
                default:
                    priority = 0;
                    break;
            }
            return priority;
        }

        /**
         * valueOf is case-sensitive and throws for an unknown or null name. Both cases are caught,
         * so action names outside the enum map to null and are skipped by getUserActions.
         */
        static @Nullable Action fromString(String value) {
            Action action = null;
            try {
                action = Action.valueOf(value);
            }
            catch (Exception e) {}
            return action;
        }
    }

    /**
     * Represents one action shared by a list of users. Two alerts are equal when they have the
     * same action and the same ids in the same array order.
     */
    public static class Alert {
        public final Action action;
        public final Integer[] userIds;
        private String message;
        Alert(Action action, Integer[] userIds) {
            this.action = action;
            this.userIds = userIds;
            this.message = null;
        }

        /**
         * Returns an empty string when the user is not in the users store or the lookup throws
         * JSONException.
         */
        private String getDisplayName(int userId) {
            String displayName = "";
            try {
                JSONObject userObject = NomDataStore.storeItemById(NomStore.users, userId);
                if (userObject != null) {
                    displayName = userObject.getString("display_name");
                }
            }
            catch (JSONException e) {
            }
            return displayName;
        }

        /**
         * Examples: ids [1] gives "A"; [1,2] gives "A and B"; three ids give "A, B, and 1 other";
         * five ids give "A, B, and 3 others". The result is null for a null or empty array.
         */
        private String getUserDisplayNames() {
            String userNames = null;
            if (userIds != null) {
                int numUsers = userIds.length;
                switch (numUsers) {
                    case 0:
                        break;
                    case 1:
                        userNames = getDisplayName(userIds[0]);
                        break;
                    case 2:
                        userNames = getDisplayName(userIds[0]) + " and " + getDisplayName(userIds[1]);
                        break;
                    case 3:
                        userNames = getDisplayName(userIds[0]) + ", " + getDisplayName(userIds[1]) + ", and 1 other";
                        break;
                    default:
                        userNames = getDisplayName(userIds[0]) + ", " + getDisplayName(userIds[1]) + ", and " + Integer.toString(numUsers - 2) + " others";
                        break;
                }
            }
            return userNames;
        }

        public String getMessage() {
            if (this.message != null) {
                return this.message;
            }
            // The text is built once and cached in message. For example, one typing user gives
            // "Ann is commenting.", and two hearting users give "Ann and Bo hearted this.".
            StringBuilder messageBuilder = new StringBuilder(getUserDisplayNames());
            if (this.action == Action.hearted) {
                messageBuilder.append(" hearted this.");
            }
            else {
                if (userIds.length > 1) {
                    messageBuilder.append(" are ");
                } else {
                    messageBuilder.append(" is ");
                }
                switch (this.action) {
                    case viewing:
                        messageBuilder.append("viewing.");
                        break;
                    case posting:
                        messageBuilder.append("creating a new post.");
                        break;
                    case typing:
                        messageBuilder.append("commenting.");
                        break;
                    default:
                        messageBuilder.append(this.action.toString());
                        break;
                }
            }
            this.message = messageBuilder.toString();
            return this.message;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(this.action.toString());
            builder.append(": ");
            for (Integer id : userIds) {
                builder.append(id);
                builder.append(", ");
            }
            return builder.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !(o instanceof Alert)) {
                return false;
            }
            Alert other = (Alert)o;
            if (this.action != other.action) {
                return false;
            }
            // Arrays.equals compares position by position, so the same users in a different order
            // count as a different alert.
            return Arrays.equals(this.userIds, other.userIds);
        }

        @Override
        public int hashCode() {
            // Summing the ids is independent of their order, so equal alerts always get equal
            // hashes. The action's hash is shifted into the high bits to separate actions.
            int hash = 0;
            for (Integer id : this.userIds) {
                if (id != null) {
                    hash += id.hashCode();
                }
            }
            hash += (this.action.hashCode() << 24);
            return hash;
        }
    }

    /**
     * Keeps at most one shown alert and one queued alert, and turns each input into a show,
     * replace or hide command, or into no command at all.
     */
    static class AlertStateMachine {

        /**
         * receive ignores any alert equal to one already recorded here, and nothing in this class
         * removes entries from this set.
         */
        HashSet<Alert> previousAlerts = new HashSet<>();
        Alert currentAlert = null;
        Alert queuedAlert = null;

        boolean isShowing() {
            return currentAlert != null;
        }

        /**
         * A timeout promotes the queued alert, producing a replace command when one exists or a
         * hide command when none does.
         */
        Command timeout() {
            return handleNewAlert(null);
        }

        Command receive(Alert newAlert) {
            Command command = null;
            if (newAlert != null) {
                if (!this.previousAlerts.contains(newAlert)) {
                    this.previousAlerts.add(newAlert);
                    command = handleNewAlert(newAlert);
                }
            }
            return command;
        }

        /**
         * The cases are as follows. When nothing is shown, a non-null alert produces show and null
         * produces nothing. When an alert is shown, null means a timeout. An equal alert changes
         * nothing. The same typing, viewing or hearted action from different users replaces the
         * current alert immediately. Anything else may go into the one-slot queue.
         */
        Command handleNewAlert(Alert newAlert) {
            DisplayType type = null;
            if (this.currentAlert == null) {
                this.currentAlert = newAlert;
                if (this.currentAlert != null) {
                    type = DisplayType.show;
                }
            }
            else if (newAlert == null) {
                this.currentAlert = this.queuedAlert;
                this.queuedAlert = null;
                if (this.currentAlert != null) {
                    type = DisplayType.replace;
                }
                else {
                    type = DisplayType.hide;
                }
            }
            else {
                if (currentAlert.equals(newAlert)) {
                    // Don't show alert because new alert matches current (same user and type)
                    type = null;
                }
                else if (
                        (currentAlert.action == Action.typing && newAlert.action == Action.typing) ||
                        (currentAlert.action == Action.viewing && newAlert.action == Action.viewing) ||
                        (currentAlert.action == Action.hearted && newAlert.action == Action.hearted)
                        ) {
                    // Don't queue but simply replace current alert (same type but different user)
                    type = DisplayType.replace;
                    this.currentAlert = newAlert;
                }
                else if (this.queuedAlert != null && this.queuedAlert.action.getPriority() > newAlert.action.getPriority()) {
                    // Don't queue because of higher priority action in queue
                }
                else {
                    // Queue alert for later (currently showing different type or queued alert has lower priority)
                    this.queuedAlert = newAlert;
                }
            }
            // The command carries the current alert after the transition, which is null for a hide
            // command.
            return (type != null) ? new Command(this.currentAlert, type) : null;
        }
    }

    public static class Command {
        Alert alert;
        DisplayType type;
        Command(Alert alert, DisplayType type) {
            this.alert = alert;
            this.type = type;
        }
    }

    public enum DisplayType {
        show, replace, hide
    }

    /**
     * Without a story or postcard filter, keyType is null and keyId is 0, so getUserActions
     * accepts actions for any item.
     */
    AlertViewModel(int channelId) {
        super(channelId, NomStore.active_channels);
        this.channelId = channelId;
        this.keyType = null;
        this.keyId = 0;
        handler = new Handler(Looper.getMainLooper());
        updateId = 0;
        stateMachine = new AlertStateMachine();
        currentAlertCommand = null;
        currentAlertMillis = 0;
        ignoredUserIds = new HashSet<>();
    }

    /**
     * Filters non-posting actions to those whose type.keyType() field equals id.
     */
    AlertViewModel(int channelId, AlertType type, int id) {
        super(channelId, NomStore.active_channels);
        this.channelId = channelId;
        this.keyType = type.keyType();
        this.keyId = id;
        handler = new Handler(Looper.getMainLooper());
        updateId = 0;
        stateMachine = new AlertStateMachine();
        currentAlertCommand = null;
        currentAlertMillis = 0;
        ignoredUserIds = new HashSet<>();
    }

    public synchronized void ignoreUser(UserViewModel user) {
        if (user != null) {
            ignoredUserIds.add(user.getId());
        }
    }

    public synchronized void ignoreUserId(int userId) {
        ignoredUserIds.add(userId);
    }

    public synchronized void clearIgnoredUsers() {
        ignoredUserIds.clear();
    }

    @Override
    public synchronized void onChange(Object group, OnChangeListener listener) {
        // The trailing true is the same flag other models pass through as callOnSetup.
        onKeyChange(group, ALERT_KEY, listener, true);
    }

    @Override
    public void updateData(NomStore store, int itemId) {
        // Each data update runs refreshAlerts, which also schedules the next check while an alert
        // is showing.
        super.updateData(store, itemId);
        refreshAlerts();
    }

    public Alert getCurrentAlert() {
        return currentAlertCommand != null ? currentAlertCommand.alert : null;
    }

    public DisplayType getCurrentDisplayType() {
        return currentAlertCommand != null ? currentAlertCommand.type : null;
    }

    protected void updateActiveAlerts(long updateId) {
        // A callback from an earlier refresh finds updateId has changed and does nothing, so only
        // the newest scheduled check survives.
        if (this.updateId == updateId) {
            refreshAlerts();
        }
    }

    protected void refreshAlerts() {
        // The counter wraps to Long.MIN_VALUE instead of overflowing, which keeps each new id
        // different from the recent ones.
        if (this.updateId >= Long.MAX_VALUE) {
            this.updateId = Long.MIN_VALUE;
        }
        else {
            this.updateId = this.updateId + 1;
        }

        Map<Action, Map<Integer, JSONObject>> actionsMaps = getUserActions();
        Command cmd = null;
        // Scanning follows alertPriorities and stops at the first command, so at most one
        // transition happens per refresh. An action skipped this way was never passed to receive,
        // so a later refresh can still deliver it.
        for (Action action : alertPriorities) {
            if (actionsMaps.containsKey(action)) {
                Map<Integer, JSONObject> userActions = actionsMaps.get(action);
                Set<Integer> userIdSet = userActions.keySet();
                Integer[] userIdArray = new Integer[userIdSet.size()];
                Integer[] userIds = userIdSet.toArray(userIdArray);
                Alert newAlert = new Alert(action, userIds);
                cmd = stateMachine.receive(newAlert);
                if (cmd != null) {
                    break;
                }
            }
        }
        // A timeout is considered only when this refresh produced no command. For example, with a
        // command issued at t=0, a refresh at 4999 ms keeps the alert, while one at 5000 ms hides
        // it or promotes the queued alert.
        if (cmd == null && stateMachine.isShowing() && System.currentTimeMillis() - currentAlertMillis >= activeCheckIntervalMillis) {
            cmd = stateMachine.timeout();
        }
        // Listeners are notified only when a command changed the state.
        if (cmd != null) {
            currentAlertCommand = cmd;
            currentAlertMillis = System.currentTimeMillis();
            notifyChangeHandlers(ALERT_KEY);
        }
        // Schedule next update if showing an alert
        if (stateMachine.isShowing()) {
            // Capture the current id so callbacks superseded by a later refresh are ignored
            final long currentUpdateId = updateId;
            // The current id is captured so that this callback becomes a no-op if another refresh
            // happens first.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateActiveAlerts(currentUpdateId);
                }
            }, activeCheckIntervalMillis);
        }
    }

    /**
     * Builds a map from each action to userId and action JSON, taken from the channel's "users"
     * object. It skips ignored users, unknown action names, actions that NomActiveUpdater reports
     * as no longer active, and, when a filter is set, non-posting actions for another item. A
     * malformed user entry is skipped by the inner catch, while a missing channel or "users"
     * object yields an empty map.
     */
    private Map<Action, Map<Integer, JSONObject>> getUserActions() {
        Map<Action, Map<Integer, JSONObject>> actionsUsersMap = new HashMap<>();
        try {

            long currentTimeMillis = System.currentTimeMillis();
            JSONObject channelObject = NomDataStore.storeItemById(NomStore.active_channels, channelId);
            if (channelObject != null) {
                JSONObject userList = channelObject.getJSONObject("users");
                for (Iterator<String> userIdNames = userList.keys(); userIdNames.hasNext();) {
                    try {
                        String userIdName = userIdNames.next();
                        JSONObject userInfo = userList.getJSONObject(userIdName);
                        int userId = userInfo.getInt("user_id");
                        JSONObject actions = userInfo.optJSONObject("actions");
                        if (actions != null && !this.ignoredUserIds.contains(userId)) {
                            for (Iterator<String> actionNames = actions.keys(); actionNames.hasNext(); ) {
                                String actionName = actionNames.next();
                                Action action = Action.fromString(actionName);
                                if (action != null) {
                                    JSONObject actionObject = actions.getJSONObject(actionName);
                                    // Posting actions are exempt from the story or postcard
                                    // filter.
                                    if (action != Action.posting && this.keyType != null && this.keyId != 0) {
                                        // optInt gives 0 when the key is missing, so such an
                                        // action never matches the nonzero keyId and is skipped.
                                        int keyId = actionObject.optInt(this.keyType);
                                        if (this.keyId != keyId) {
                                            continue;
                                        }
                                    }
                                    if (NomActiveUpdater.isStillActive(actionObject, currentTimeMillis)) {
                                        Map<Integer, JSONObject> actionUsers = actionsUsersMap.get(action);
                                        if (actionUsers == null) {
                                            actionUsers = new HashMap<>();
                                            actionsUsersMap.put(action, actionUsers);
                                        }
                                        // Each user appears at most once per action, and a later
                                        // entry for the same user overwrites an earlier one.
                                        actionUsers.put(userId, actionObject);
                                    }
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return actionsUsersMap;
    }
}
