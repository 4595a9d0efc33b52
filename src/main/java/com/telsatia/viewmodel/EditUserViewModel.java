/*
 * Holds an editable copy of the current user's profile in the inherited JSON object and sends it
 * to the server. The constructor seeds each field through the setters. Each setter stores the
 * value, stores an InputErrorCode as a string under a matching "_valid" key, fires change handlers
 * for that key, then calls notifyUpdate(false). edit() submits name, title, description and both
 * media ids, while updateLocation() submits the location fields in a separate request. When the
 * server rejects input, its codes overwrite the local validity keys and EDIT_FAILURE handlers
 * fire.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomCurrentUserApi;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomStore;

import java.util.Map;

import org.json.JSONObject;

public class EditUserViewModel extends LocalViewModel {

    /**
     * Only a null or empty name fails, with MissingRequired; a whitespace-only name such as " "
     * has length 1 and passes.
     */
    public static InputErrorCode checkNameValid(String name) {
        return name != null && !name.isEmpty() ? InputErrorCode.None : InputErrorCode.MissingRequired;
    }

    /**
     * Title, location and description accept any value locally, so their validity keys only leave
     * None when edit() or updateLocation() gets an input error back from the server.
     */
    public static InputErrorCode checkTitleValid(String title) {
        return InputErrorCode.None;
    }

    public static InputErrorCode checkLocationValid(Location location) {
        return InputErrorCode.None;
    }

    public static InputErrorCode checkDescriptionValid(String description) {
        return InputErrorCode.None;
    }

    /**
     * Passes only when the id is already present in the local media store; an id the store has not
     * loaded yields ValidationError even if the server knows it.
     */
    public static InputErrorCode checkMediaIdValid(int media_id) {
        JSONObject media = NomDataStore.storeItemById(NomStore.media, media_id);
        return media != null ? InputErrorCode.None : InputErrorCode.ValidationError;
    }

    /**
     * Copies each field from the current user through the setters, so validity keys and
     * notifications are produced exactly as for a later edit. The brace blocks only scope the
     * local variables so each can reuse a name such as media. A media id is set only when the user
     * has that media; otherwise the key stays absent and its getter reads 0 through optInt.
     */
    public EditUserViewModel(CurrentUserViewModel currentUser) {
        super();

        {
            String name = currentUser.getName();
            setName(name);
        }
        {
            String title = currentUser.getTitle();
            setTitle(title);
        }
        {
            String description = currentUser.getDescription();
            setDescription(description);
        }
        {
            Location location = currentUser.getLocation();
            setLocation(location);
        }
        {
            MediaViewModel media = currentUser.getBackgroundMedia();
            if (media != null) {
                setBackgroundMediaId(media.getId());
            }
        }
        {
            MediaViewModel media = currentUser.getProfileMedia();
            if (media != null) {
                setProfileMediaId(media.getId());
            }
        }
    }

    //
    // name
    //
    static final String NAME = "name";
    static final String NAME_VALID = "name_valid";
    /**
     * Unlike title and description, the name is written on every call, so clearing it is recorded
     * and flagged MissingRequired.
     */
    public void setName(String name) {
        updateObject(NAME, name);

        setNameValid(checkNameValid(name));
        notifyUpdate(false);
    }
    public String getName() {
        // optString yields "" rather than null when the key is absent.
        return object.optString(NAME);
    }
    void setNameValid(InputErrorCode valid) {
        updateObject(NAME_VALID, valid.toString());
        notifyChangeHandlers(NAME_VALID);
    }
    public InputErrorCode getNameValid() {
        // Validity is kept as text written with toString and read back with
        // InputErrorCode.fromString, so the two must stay inverse for every code.
        return InputErrorCode.fromString(object.optString(NAME_VALID));
    }
    public void onNameValidChange(Object group, OnChangeListener onChange, boolean isupdate) {
        onKeyChange(group, NAME_VALID, onChange, isupdate);
    }

    //
    // title
    //
    static final String TITLE = "title";
    static final String TITLE_VALID = "title_valid";
    public void setTitle(String title) {
        // && binds tighter than ||, so the value is written when it is non-empty or when a
        // non-null title is already stored. Example: a null title on a fresh object is skipped
        // entirely, leaving no title or validity key, while clearing an existing "Chef" to "" is
        // written.
        if (title != null && !title.isEmpty() || !object.isNull(TITLE)) {
            updateObject(TITLE, title);

            setTitleValid(checkTitleValid(title));
            notifyUpdate(false);
        }
    }
    public String getTitle() {
        return object.optString(TITLE);
    }
    void setTitleValid(InputErrorCode valid) {
        updateObject(TITLE_VALID, valid.toString());
        notifyChangeHandlers(TITLE_VALID);
    }
    public InputErrorCode getTitleValid() {
        return InputErrorCode.fromString(object.optString(TITLE_VALID));
    }
    public void onTitleValidChange(Object group, OnChangeListener onChange, boolean isupdate) {
        onKeyChange(group, TITLE_VALID, onChange, isupdate);
    }

    //
    // description
    //
    static final String DESCRIPTION = "description";
    static final String DESCRIPTION_VALID = "description_valid";
    public void setDescription(String description) {
        // Same guard as setTitle: an empty description is recorded only when it replaces a stored
        // one.
        if (description != null && !description.isEmpty() || !object.isNull(DESCRIPTION)) {
            updateObject(DESCRIPTION, description);

            setDescriptionValid(checkDescriptionValid(description));
            notifyUpdate(false);
        }
    }
    public String getDescription() {
        return object.optString(DESCRIPTION);
    }
    void setDescriptionValid(InputErrorCode valid) {
        updateObject(DESCRIPTION_VALID, valid.toString());
        notifyChangeHandlers(DESCRIPTION_VALID);
    }
    public InputErrorCode getDescriptionValid() {
        return InputErrorCode.fromString(object.optString(DESCRIPTION_VALID));
    }
    public void onDescriptionValidChange(Object group, OnChangeListener onChange, boolean isupdate) {
        onKeyChange(group, DESCRIPTION_VALID, onChange, isupdate);
    }

    //
    // location
    //
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String ALTITUDE = "altitude";
    static final String LOCATION_NAME = "location_name";
    static final String LOCATION_ID = "location_id";
    static final String LOCATION_SERVICE = "location_service";
    static final String SERVICE_ID = "service_id";
    static final String LOCATION_VALID = "location_valid";
    public void setLocation(Location location) {
        if (location != null) {
            // Latitude and longitude are written for every non-null location; each optional field
            // below is removed when null, so values from an earlier location never linger beside
            // the new one.
            updateObject(LATITUDE, location.latitude.doubleValue());
            updateObject(LONGITUDE, location.longitude.doubleValue());
            if (location.altitude != null) {
                updateObject(ALTITUDE, location.altitude.doubleValue());
            } else {
                removeObject(ALTITUDE);
            }

            if (location.location_name != null) {
                updateObject(LOCATION_NAME, location.location_name);
            } else {
                removeObject(LOCATION_NAME);
            }

            if (location.location_id != null) {
                updateObject(LOCATION_ID, location.location_id.intValue());
            } else {
                removeObject(LOCATION_ID);
            }

            if (location.location_service != null) {
                updateObject(LOCATION_SERVICE, location.location_service);
            } else {
                removeObject(LOCATION_SERVICE);
            }

            if (location.service_id != null) {
                updateObject(SERVICE_ID, location.service_id);
            } else {
                removeObject(SERVICE_ID);
            }

            // Validity and notifyUpdate follow all the writes, so handlers see the complete new
            // location.
            setLocationValid(checkLocationValid(location));
            notifyUpdate(false);

        } else {
            // Clearing the location removes all seven keys and resets validity to None, since
            // having no location is not an error locally.
            removeObject(LATITUDE);
            removeObject(LONGITUDE);
            removeObject(ALTITUDE);
            removeObject(LOCATION_NAME);
            removeObject(LOCATION_ID);
            removeObject(LOCATION_SERVICE);
            removeObject(SERVICE_ID);

            setLocationValid(InputErrorCode.None);
            notifyUpdate(false);
        }
    }
    public boolean hasLocation() {
        // Both coordinates must be stored; altitude, name and ids are optional for
        // updateLocation().
        return getLatitude() != null && getLongitude() != null;
    }
    public Double getLatitude() {
        // has() is checked first so an absent key reads as null instead of the NaN that optDouble
        // returns by default; the other getters do the same to avoid 0 or "" defaults.
        return object.has(LATITUDE) ? object.optDouble(LATITUDE) : null;
    }
    public Double getLongitude() {
        return object.has(LONGITUDE) ? object.optDouble(LONGITUDE) : null;
    }
    public Double getAltitude() {
        return object.has(ALTITUDE) ? object.optDouble(ALTITUDE) : null;
    }
    public String getLocationName() {
        return object.has(LOCATION_NAME) ? object.optString(LOCATION_NAME) : null;
    }
    public Integer getLocationId() {
        return object.has(LOCATION_ID) ? object.optInt(LOCATION_ID) : null;
    }
    public String getLocationService() {
        return object.has(LOCATION_SERVICE) ? object.optString(LOCATION_SERVICE) : null;
    }
    public String getServiceId() {
        return object.has(SERVICE_ID) ? object.optString(SERVICE_ID) : null;
    }
    void setLocationValid(InputErrorCode valid) {
        updateObject(LOCATION_VALID, valid.toString());
        notifyChangeHandlers(LOCATION_VALID);
    }
    public InputErrorCode getLocationValid() {
        return InputErrorCode.fromString(object.optString(LOCATION_VALID));
    }
    public void onLocationValidChange(Object group, OnChangeListener onChange, boolean isupdate) {
        onKeyChange(group, LOCATION_VALID, onChange, isupdate);
    }

    //
    // media
    //
    static final String BACKGROUND_MEDIA_ID = "background_media_id";
    static final String BACKGROUND_MEDIA_ID_VALID = "background_media_id_valid";
    public void setBackgroundMediaId(int media_id) {
        updateObject(BACKGROUND_MEDIA_ID, media_id);

        setBackgroundMediaIdValid(checkMediaIdValid(media_id));
        notifyUpdate(false);
    }
    public int getBackgroundMediaId() {
        return object.optInt(BACKGROUND_MEDIA_ID);
    }
    public MediaViewModel getBackgroundMedia() {
        // The creator runs when cacheObject needs a value for the "backgroundMedia" slot, tied to
        // BACKGROUND_MEDIA_ID; an absent id reads 0 and gives null rather than a MediaViewModel.
        return cacheObject("backgroundMedia", CacheUpdate.Update, BACKGROUND_MEDIA_ID, new CachedObjectCreator<MediaViewModel>() {
            @Override
            public MediaViewModel create() {
                int background_media_id = getBackgroundMediaId();
                return background_media_id > 0 ? new MediaViewModel(background_media_id) : null;
            }
        });
    }
    void setBackgroundMediaIdValid(InputErrorCode valid) {
        updateObject(BACKGROUND_MEDIA_ID_VALID, valid.toString());
        notifyChangeHandlers(BACKGROUND_MEDIA_ID_VALID);
    }
    public InputErrorCode getBackgroundMediaIdValid() {
        return InputErrorCode.fromString(object.optString(BACKGROUND_MEDIA_ID_VALID));
    }

    /**
     * The key is "media_id", not "profile_media_id", because edit() matches server error field
     * names against these constants; changing the string would stop profile media errors from
     * reaching its validity key.
     */
    static final String PROFILE_MEDIA_ID = "media_id";
    static final String PROFILE_MEDIA_ID_VALID = "media_id_valid";
    public void setProfileMediaId(int media_id) {
        updateObject(PROFILE_MEDIA_ID, media_id);

        setProfileMediaIdValid(checkMediaIdValid(media_id));
        notifyUpdate(false);
    }
    public int getProfileMediaId() {
        return object.optInt(PROFILE_MEDIA_ID);
    }
    public MediaViewModel getProfileMedia() {
        return cacheObject("profileMedia", CacheUpdate.Update, PROFILE_MEDIA_ID, new CachedObjectCreator<MediaViewModel>() {
            @Override
            public MediaViewModel create() {
                int media_id = getProfileMediaId();
                return media_id > 0 ? new MediaViewModel(media_id) : null;
            }
        });
    }
    void setProfileMediaIdValid(InputErrorCode valid) {
        updateObject(PROFILE_MEDIA_ID_VALID, valid.toString());
        notifyChangeHandlers(PROFILE_MEDIA_ID_VALID);
    }
    public InputErrorCode getProfileMediaIdValid() {
        return InputErrorCode.fromString(object.optString(PROFILE_MEDIA_ID_VALID));
    }
    public void onProfileMediaIdValidChange(Object group, OnChangeListener onChange, boolean isupdate) {
        onKeyChange(group, PROFILE_MEDIA_ID_VALID, onChange, isupdate);
    }

    //
    // edit
    //
    static final String EDIT_FAILURE = "edit_failure";
    public void onEditFailure(Object group, OnChangeListener onChange, boolean isupdate) {
        onKeyChange(group, EDIT_FAILURE, onChange, isupdate);
    }

    public interface OnEditListener {
        void onEdit(EditUserViewModel editUser);
        void onEditFailed(EditUserViewModel editUser);
    }

    /**
     * Sends the current field values in one request; location is not part of it. The listener may
     * be null, and every callback checks for that.
     */
    public void edit(final OnEditListener onEditUserListener) {
        NomCurrentUserApi userApi = new NomCurrentUserApi();
        userApi.edit(getName(),
                     getTitle(),
                     getDescription(),
                     getProfileMediaId(),
                     getBackgroundMediaId(),
            new NomCurrentUserApi.EditResponse() {
                @Override
                public void onResponse(boolean success, JSONObject user_obj, JSONObject error_obj) {
                    if (success) {
                        if (onEditUserListener != null)
                            onEditUserListener.onEdit(EditUserViewModel.this);
                    } else {
                        // Failure responses are parsed into an ErrorViewModel; only InvalidInput
                        // errors carry per-field codes worth applying.
                        ErrorViewModel error = new ErrorViewModel(error_obj);
                        if (error.isInputError()) {
                            Map<String, ErrorViewModel.InputErrorField> errors = error.getInputErrorFields();
                            for (Map.Entry<String, ErrorViewModel.InputErrorField> e : errors.entrySet()) {
                                String field = e.getKey();
                                ErrorViewModel.InputErrorField error_field = e.getValue();

                                // Switch cases are these key constants, so a server field name
                                // maps to the setter whose key equals it, such as "media_id" to
                                // the profile media. Names outside the five cases are skipped.
                                // Each setter fires its own validity handler before EDIT_FAILURE
                                // fires once after the loop.
                                switch (field) {
                                    case NAME:
                                        setNameValid(error_field.errorCode);
                                        break;
                                    case TITLE:
                                        setTitleValid(error_field.errorCode);
                                        break;
                                    case DESCRIPTION:
                                        setDescriptionValid(error_field.errorCode);
                                        break;
                                    case PROFILE_MEDIA_ID:
                                        setProfileMediaIdValid(error_field.errorCode);
                                        break;
                                    case BACKGROUND_MEDIA_ID:
                                        setBackgroundMediaIdValid(error_field.errorCode);
                                        break;
                                }
                            }

                            // EDIT_FAILURE handlers fire only for input errors; other rejected
                            // responses go straight to onEditFailed with validity unchanged.
                            notifyChangeHandlers(EDIT_FAILURE);
                        }

                        if (onEditUserListener != null)
                            onEditUserListener.onEditFailed(EditUserViewModel.this);
                    }
                }
            },
            new NomApi.NomErrorResponse() {
                @Override
                public void onErrorResponse(NomApiError error) {
                    // A transport-level error changes no validity keys and just reports failure.
                    if (onEditUserListener != null)
                        onEditUserListener.onEditFailed(EditUserViewModel.this);
                }
            }
        );
    }

    /**
     * Sends the stored location as its own request and reports through the same OnEditListener as
     * edit().
     */
    public void updateLocation(final OnEditListener onEditUserListener) {
        // Without both coordinates no request is made and failure is reported at once on the
        // calling thread.
        if (!hasLocation()) {
            onEditUserListener.onEditFailed(this);
            return;
        }
        NomCurrentUserApi userApi = new NomCurrentUserApi();
        userApi.updateLocation(getLatitude(),
                getLongitude(),
                getAltitude(),
                getLocationName(),
                getLocationId(),
                getLocationService(),
                getServiceId(),
            new NomCurrentUserApi.EditResponse() {
                @Override
                public void onResponse(boolean success, JSONObject user_obj, JSONObject error_obj) {
                    if (success) {
                        if (onEditUserListener != null)
                            onEditUserListener.onEdit(EditUserViewModel.this);
                    } else {
                        ErrorViewModel error = new ErrorViewModel(error_obj);
                        if (error.isInputError()) {
                            // The server's per-field codes are not examined here; any input error
                            // marks the whole location as ValidationError.
                            setLocationValid(InputErrorCode.ValidationError);

                            notifyChangeHandlers(EDIT_FAILURE);
                        }

                        if (onEditUserListener != null)
                            onEditUserListener.onEditFailed(EditUserViewModel.this);
                    }
                }
            },
            new NomApi.NomErrorResponse() {
                @Override
                public void onErrorResponse(NomApiError error) {
                    if (onEditUserListener != null)
                        onEditUserListener.onEditFailed(EditUserViewModel.this);
                }
            }
        );
    }

    /**
     * Adapts OnEditListener so that each callback is passed through runOnUiThread from
     * OnUiListener; subclasses implement the onUi variants instead of onEdit and onEditFailed.
     */
    public static abstract class OnUiEditListener extends OnUiListener implements OnEditListener {
        protected OnUiEditListener(Activity activity) {
            super(activity);
        }

        public abstract void onUiEdit(EditUserViewModel editUser);
        public abstract void onUiEditFailed(EditUserViewModel editUser);

        @Override
        public void onEdit(final EditUserViewModel editUser) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiEdit(editUser);
                }
            });
        }
        @Override
        public void onEditFailed(final EditUserViewModel editUser) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiEditFailed(editUser);
                }
            });
        }
    }
}
