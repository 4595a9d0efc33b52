/*
 * Keeps a channel's subscription state in its own JSON object instead of any remote source.
 * addSubscriber and removeSubscriber edit the "subscribers" count and the
 * "has_subscribed_current_user" flag in place, then call updateData so registered change handlers
 * see the new values. hasSubscribed reads that flag back and gives false when there is no current
 * user.
 */
package com.telsatia.viewmodel.mock;

import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.UserPropsViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MockChannelViewModel extends ChannelViewModel {
    public MockChannelViewModel(JSONObject object) {
        super(object);
    }

    @Override
    public void updateData() {
        // The flag is true when the model was not loaded before the cache refresh, so it marks the
        // first load.
        boolean firstTime = false;
        if(!isLoaded()) {
            firstTime = true;
        }
        updateCache();

        if(isLoaded()) {
            notifyFirstLoad();

            // The first load turns notifyAllActive on; if it was already on, it stays on.
            if(notifyAllActive || firstTime) {
                notifyAllActive = true;
            }
        }

        notifyChangeHandlers();
        // The flag is reset after every pass, so a request to notify all handlers affects only
        // this update.
        notifyAllActive = false;
    }

    @Override
    public boolean hasSubscribed(CurrentUserViewModel currentUser, UserPropsViewModel.OnBooleanValueListener listener) {
        boolean hasSubscribed = false;
        if(currentUser == null) // Check if anonymous
        {
            if (listener != null) {
                listener.onValue(false);
            }

            return false;
        }
        else{
            // optBoolean returns false when the key is absent, so a channel without the field
            // counts as not subscribed.
            hasSubscribed = object.optBoolean("has_subscribed_current_user");

            if(listener != null)
            {
                listener.onValue(hasSubscribed);
            }

            return hasSubscribed;
        }
    }

    @Override
    public void onSubscribedChange(Object handlerId, CurrentUserViewModel currentUser, NomViewModel.OnChangeListener handler) {
        if(currentUser != null) {
            // An anonymous user gets no handler, which matches hasSubscribed always being false
            // for them.
            onKeyChange(handlerId, "has_subscribed_current_user", handler);
        }
    }

    @Override
    public void addSubscriber(OnSubscriberListener listener) {
        try {
            // The JSON is written before updateData so handlers see the new count. If put throws,
            // the update and the success callback are skipped, and failure is reported instead.
            object.put("subscribers", getSubscribers() + 1);
            object.put("has_subscribed_current_user", true);
            updateData();

            if(listener != null) {
                listener.onSubscriber(true, this);
            }
        } catch (JSONException e) {
            if(listener != null) {
                listener.onSubscriberFailed(this);
            }
        }
    }

    @Override
    public void removeSubscriber(OnSubscriberListener listener) {
        try {
            // The count is floored at zero: 3 becomes 2, but 0 stays 0 instead of becoming -1.
            object.put("subscribers", Math.max(getSubscribers() - 1, 0));
            object.put("has_subscribed_current_user", false);
            updateData();
            if(listener != null) {
                listener.onSubscriber(false, this);
            }
        } catch (JSONException e) {
            if(listener != null) {
                listener.onSubscriberFailed(this);
            }
        }
    }
}
