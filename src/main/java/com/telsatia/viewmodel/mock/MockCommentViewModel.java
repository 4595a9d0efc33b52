/*
 * Keeps a comment's heart state in its own JSON object instead of any remote source. addHeart and
 * removeHeart change the "hearts" count and the "has_hearted_current_user" flag in place, then
 * call updateData so change handlers fire. hasHearted reads the flag back, and onHeartedChange
 * watches the same key, but only for a non-null current user.
 */
package com.telsatia.viewmodel.mock;

import com.telsatia.viewmodel.CommentViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.UserPropsViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MockCommentViewModel extends CommentViewModel {

    public MockCommentViewModel(JSONObject object) {
        super(object);
    }

    @Override
    public void updateData() {
        boolean firstTime = false;
        // True when the model was not loaded before the cache refresh, which marks the first load.
        if(!isLoaded()) {
            firstTime = true;
        }
        updateCache();

        if(isLoaded()) {
            notifyFirstLoad();

            if(notifyAllActive || firstTime) {
                notifyAllActive = true;
            }
        }

        notifyChangeHandlers();
        // The reset confines notifyAllActive to the single notifyChangeHandlers pass above.
        notifyAllActive = false;
    }

    @Override
    public boolean hasHearted(CurrentUserViewModel currentUser, UserPropsViewModel.OnBooleanValueListener listener) {
        boolean hearted = false;
        if(currentUser == null) // Check if anonymous
        {
            if (listener != null) {
                listener.onValue(false);
            }

            return false;
        }
        else{
            // A missing key reads as false, so an unmarked comment counts as not hearted.
            hearted = object.optBoolean("has_hearted_current_user");

            if(listener != null)
            {
                listener.onValue(hearted);
            }

            return hearted;
        }
    }

    @Override
    public void onHeartedChange(Object handlerId, CurrentUserViewModel currentUser, NomViewModel.OnChangeListener handler) {
        if(currentUser != null) {
            onKeyChange(handlerId, "has_hearted_current_user", handler);
        }
    }

    @Override
    public void addHeart(OnHeartListener listener) {
        try {
            // If a put throws JSONException, updateData and onHeart are skipped and only
            // onHeartFailed runs.
            object.put("hearts", getHearts() + 1);
            object.put("has_hearted_current_user", true);
            updateData();

            if(listener != null) {
                listener.onHeart(true, this);
            }
        } catch (JSONException e) {
            if(listener != null) {
                listener.onHeartFailed(this);
            }
        }
    }

    @Override
    public void removeHeart(OnHeartListener listener) {
        try {
            // Math.max keeps the count from going negative: 1 becomes 0, and 0 stays 0.
            object.put("hearts", Math.max(getHearts()-1, 0));
            object.put("has_hearted_current_user", false);
            updateData();
            if(listener != null) {
                listener.onHeart(false, this);
            }
        } catch (JSONException e) {
            if(listener != null) {
                listener.onHeartFailed(this);
            }
        }
    }
}
