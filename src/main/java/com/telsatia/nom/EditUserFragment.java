/*
 * Profile editing screen for the logged-in user. onCreate wraps the logged-in user model in an
 * edit model. onCreateView wires the views, and configureUser then fills the fields, embeds a
 * location child fragment and registers for location callbacks. Text fields copy into the edit
 * model when they lose focus and again on save. The photo buttons go through the host's
 * MediaProvider, show upload progress and store the resulting media id. Saving sends the profile
 * edit and then, if a location is set, a location update, and goes back only after both succeed.
 * The host activity must implement MediaProvider and LocationProvider, and onDetach unhooks every
 * handler and listener.
 */
package com.telsatia.nom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.nom.location.LocationAddFragment;
import com.telsatia.nom.location.OnLocationListener;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.EditUserViewModel;
import com.telsatia.viewmodel.Location;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;

public class EditUserFragment extends Fragment implements View.OnFocusChangeListener, OnLocationListener {
    /**
     * Both providers are the host activity, cast in onAttach.
     */
    private MediaProvider mMediaProvider;
    private LocationProvider mLocationProvider;

    private CurrentUserViewModel mCurrentUser;
    /**
     * Working copy that collects changes until save; null when nobody is logged in.
     */
    private EditUserViewModel mEditUser;

    private View mView;
    private ImageView mImageCancelUpload;
    private ProgressBar mProgressUpload;
    private View mViewUploadProgress;

    private TextView mTextCancel;
    private TextView mTextSave;
    private NetworkImageView mBackgroundImage;
    private ImageView mImageEditBackground;
    private NetworkImageView mUserImage;
    private ImageView mImageEditUser;
    private TextView mUsernameView;
    private EditText mEditName;
    private EditText mEditTitle;
    private EditText mEditDescription;

    private LocationAddFragment mLocationFragment;
    /**
     * Last edit field that gained focus, recorded in onFocusChange.
     */
    private View mCurrentFocus;

    /**
     * Needs an attached activity; getActivity() is null otherwise.
     */
    NomApplication getNomApplication() { return (NomApplication)getActivity().getApplication(); }

    static EditUserFragment newInstance() {
        EditUserFragment fragment = new EditUserFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = getNomApplication().getLoggedInUser();
        if (mCurrentUser != null) {
            mEditUser = new EditUserViewModel(mCurrentUser);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no logged-in user no view is built and configureUser never runs.
        if (mEditUser == null) return null;

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_edit_user, container, false);

        mBackgroundImage = (NetworkImageView)mView.findViewById(R.id.imageUserBackground);
        mImageEditBackground = (ImageView)mView.findViewById(R.id.imageEditBackground);

        mUserImage = (NetworkImageView)mView.findViewById(R.id.imageUser);
        mUserImage.setClipToOutline(true);
        mUserImage.setDefaultImageResId(R.drawable.profile_photo_empty);
        mImageEditUser = (ImageView)mView.findViewById(R.id.imageEditUser);

        mUsernameView = (TextView)mView.findViewById(R.id.textUsername);
        mEditName = (EditText)mView.findViewById(R.id.editName);
        mEditTitle = (EditText)mView.findViewById(R.id.editTitle);
        mEditDescription = (EditText)mView.findViewById(R.id.editDescription);

        mTextCancel = (TextView)mView.findViewById(R.id.textCancel);
        mTextSave = (TextView)mView.findViewById(R.id.textSave);

        mViewUploadProgress = mView.findViewById(R.id.viewUploadProgress);
        mProgressUpload = (ProgressBar)mView.findViewById(R.id.progressUpload);
        mImageCancelUpload = (ImageView)mView.findViewById(R.id.imageUploadCancel);

        mEditName.setOnFocusChangeListener(this);
        mEditTitle.setOnFocusChangeListener(this);
        mEditDescription.setOnFocusChangeListener(this);

        mTextSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveProfile();
            }
        });

        mTextCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        mImageCancelUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMediaProvider is set in onAttach, before any view exists to be clicked.
                mMediaProvider.cancelUpload();
            }
        });

        mImageEditBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NomLog.d("EditUserFragment", "edit background photo.");
                if (mMediaProvider != null) {
                    mMediaProvider.requestMedia(false, new MediaProvider.OnMediaRequestListener() {
                        @Override
                        public void onLocalMediaSelected(boolean isVideo, Uri localMediaUri) {
                            // Previews the local file right away, before the upload finishes.
                            mBackgroundImage.setImageUrl(localMediaUri.toString(), NomApi.getImageLoader());
                            mProgressUpload.setProgress(0);
                            mProgressUpload.setMax(100);
                            mViewUploadProgress.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onMediaUploadProgress(long uploaded, long expected) {
                            // When the total is unknown (zero or negative), a total of 10,000,000
                            // is assumed, which also avoids dividing by zero: 2,500,000 uploaded
                            // with expected 0 shows 25.
                            if (expected <= 0) {
                                 expected = 10*1000*1000;
                            }
                            // Multiplies before dividing so integer division keeps precision: 3 of
                            // 4 gives 300 / 4 = 75, where 3 / 4 * 100 would give 0.
                            mProgressUpload.setProgress((int)(uploaded * 100 / expected));
                        }
                        @Override
                        public void onMediaSelected(MediaViewModel media) {
                            updateBackgroundMedia(media);
                        }
                        @Override
                        public void onMediaCancelled() {
                            // Redisplays the stored background, undoing the local preview set in
                            // onLocalMediaSelected.
                            updateBackgroundMedia();
                            onSelectMediaFailed(true);
                        }

                        @Override
                        public void onMediaCreateFailed() {
                            updateBackgroundMedia();
                            onSelectMediaFailed(false);
                        }
                    });
                }
            }
        });

        mImageEditUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NomLog.d("EditUserFragment", "edit profile photo.");
                if (mMediaProvider != null) {
                    mMediaProvider.requestMedia(false, new MediaProvider.OnMediaRequestListener() {
                        @Override
                        public void onLocalMediaSelected(boolean isVideo, Uri localMediaUri) {
                            // Unlike the background flow, the profile image is not previewed from
                            // the local file, so the cancel and failure callbacks have nothing to
                            // restore.
                            mProgressUpload.setProgress(0);
                            mProgressUpload.setMax(100);
                            mViewUploadProgress.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onMediaUploadProgress(long uploaded, long expected) {
                            if (expected <= 0) {
                                expected = 10*1000*1000;
                            }
                            mProgressUpload.setProgress((int)(uploaded * 100 / expected));
                        }
                        @Override
                        public void onMediaSelected(MediaViewModel media) {
                            updateProfileMedia(media);
                        }
                        @Override
                        public void onMediaCancelled() {
                            onSelectMediaFailed(true);
                        }

                        @Override
                        public void onMediaCreateFailed() {
                            onSelectMediaFailed(false);
                        }
                    });
                }
            }
        });

        configureUser();

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are checked in turn, and a host missing either one fails at attach time.
        if (context instanceof MediaProvider) {
            mMediaProvider = (MediaProvider)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MediaProvider");
        }
        if (context instanceof LocationProvider) {
            mLocationProvider = (LocationProvider)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocationProvider");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the handlers this fragment registered so later model events no longer reach its
        // views.
        if (mEditUser != null) {
            mEditUser.resetAllChangeHandlers();
        }
        if (mCurrentUser != null) {
            mCurrentUser.resetChangeHandlers(EditUserFragment.this);
            mCurrentUser = null;
        }
        if (mLocationProvider != null) {
            mLocationProvider.unregisterLocationListener(this);
            mLocationProvider = null;
        }
    }

    /**
     * Requires non-null mCurrentUser and mEditUser and inflated views, which onCreateView
     * guarantees. Handlers are reset before onChange registers again, keyed by this fragment, so a
     * rebuilt view does not stack duplicate listeners.
     */
    void configureUser() {
        mCurrentUser.resetChangeHandlers(this);
        mEditUser.resetChangeHandlers(this);

        mCurrentUser.onChange(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                NomLog.d("EditUserFragment", "Current User Changed.");
            }
        });

        mUsernameView.setText("@" + mCurrentUser.getUsername());
        mEditName.setText(mEditUser.getName());
        mEditTitle.setText(mEditUser.getTitle());
        mEditDescription.setText(mEditUser.getDescription());

        // The stored location is passed in only when both coordinates are present; otherwise the
        // child starts empty.
        if (mEditUser.getLatitude() != null && mEditUser.getLongitude() != null) {
            mLocationFragment = LocationAddFragment.newInstance(true,
                    mEditUser.getLatitude(), mEditUser.getLongitude(),
                    mEditUser.getLocationName(), mEditUser.getLocationId());
        } else {
            mLocationFragment = LocationAddFragment.newInstance(true);
        }
        if (mLocationFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            // replace under the tag "Location" swaps out any child already in the container
            // instead of adding a second one.
            fm.beginTransaction().replace(R.id.viewLocation,
                    mLocationFragment, "Location").commit();
        }
        // Routes onLocationSelected and onLocationRemoved here; onDetach unregisters the listener.
        mLocationProvider.registerLocationListener(this);

        // Posted so it runs after layout, when the background view has a measured size for
        // updateBackgroundMedia to read.
        mView.post(new Runnable() {
            @Override
            public void run() {
                updateBackgroundMedia();
                updateProfileMedia();
            }
        });
    }

    /**
     * A user cancel hides the progress bar silently; only a real failure shows a toast.
     */
    void onSelectMediaFailed(boolean cancelled) {
        if (!cancelled) {
            Toast toast = Toast.makeText(getContext(), R.string.edit_profile_media_failure, Toast.LENGTH_SHORT);
            toast.show();
        }
        mViewUploadProgress.setVisibility(View.GONE);
    }

    /**
     * Stores the new id, then the no-argument version reads the media back from the edit model and
     * displays it.
     */
    void updateBackgroundMedia(MediaViewModel media) {
        NomLog.d("EditUserFragment", "updateBackgroundMedia: " + media.getId());
        mViewUploadProgress.setVisibility(View.GONE);

        mEditUser.setBackgroundMediaId(media.getId());
        updateBackgroundMedia();
    }

    void updateBackgroundMedia() {
        final MediaViewModel backgroundMedia = mEditUser.getBackgroundMedia();
        if (backgroundMedia != null) {
            // Drops any listener from an earlier call before onFirstLoad registers a new one for
            // this fragment.
            backgroundMedia.resetChangeHandlers(this);
            backgroundMedia.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
                @Override
                public void onUiChange() {
                    int imageWidth = mBackgroundImage.getWidth();
                    int imageHeight = mBackgroundImage.getHeight();
                    // An unmeasured view reports 0, so the thumbnail falls back to 1440 by 600.
                    if (imageWidth == 0) imageWidth = 1440;
                    if (imageHeight == 0) imageHeight = 600;
                    String backgroundUrl = backgroundMedia.resizeThumbnailUrl(
                            getContext(), imageWidth, imageHeight);
                    if (backgroundUrl != null) {
                        NomLog.d("EditUserFragment", "background url: " + backgroundUrl);
                        mBackgroundImage.setImageUrl(backgroundUrl, NomApi.getImageLoader());
                    } else {
                        // An empty URL clears the image.
                        mBackgroundImage.setImageUrl("", NomApi.getImageLoader());
                    }
                }
            });
        } else {
            mBackgroundImage.setImageUrl("", NomApi.getImageLoader());
        }
    }

    void updateProfileMedia(MediaViewModel media) {
        NomLog.d("EditUserFragment", "updateProfileMedia: " + media.getId());
        mViewUploadProgress.setVisibility(View.GONE);

        mEditUser.setProfileMediaId(media.getId());
        updateProfileMedia();
    }

    void updateProfileMedia() {
        final MediaViewModel profileMedia = mEditUser.getProfileMedia();
        if (profileMedia != null) {
            profileMedia.resetChangeHandlers(this);
            profileMedia.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
                @Override
                public void onUiChange() {
                    // Always requests a 200 by 200 thumbnail, whatever the view's real size.
                    int circleSize = 200; // TODO: Try to get the circle size from mUserImage
                    String profileUrl = profileMedia.resizeThumbnailUrl(
                            getContext(), circleSize, circleSize);
                    if (profileUrl != null) {
                        NomLog.d("EditUserFragment", "profile url: " + profileUrl);
                        mUserImage.setImageUrl(profileUrl, NomApi.getImageLoader());
                    } else {
                        mUserImage.setImageUrl("", NomApi.getImageLoader());
                    }
                }
            });
        } else {
            // With no profile media in the edit model, shows the current user's large picture
            // instead.
            String profileUrl = mCurrentUser.getProfileLargePicUrl(getContext());
            if (profileUrl != null) {
                mUserImage.setImageUrl(profileUrl, NomApi.getImageLoader());
            } else {
                mUserImage.setImageUrl("", NomApi.getImageLoader());
            }
        }
    }

    void onSaveProfile() {
        NomLog.d("EditUserFragment", "onSaveProfile.");

        // Copies the fields again because the field that still has focus has not lost it yet, so
        // onFocusChange has not copied its text.
        mEditUser.setName(mEditName.getText().toString());
        mEditUser.setTitle(mEditTitle.getText().toString());
        mEditUser.setDescription(mEditDescription.getText().toString());

        mEditUser.edit(new EditUserViewModel.OnUiEditListener(getActivity()) {
            @Override
            public void onUiEdit(EditUserViewModel editUser) {
                // Results for any other edit model instance are ignored.
                if (editUser != mEditUser) return;

                // The location is saved in a second request, only after the profile edit succeeds.
                // Failure of either request shows the failure toast and keeps the screen open.
                if (mEditUser.hasLocation()) {
                    mEditUser.updateLocation(new EditUserViewModel.OnUiEditListener(getActivity()) {
                        @Override
                        public void onUiEdit(EditUserViewModel editUser) {
                            if (editUser == mEditUser) {
                                onEditProfile();
                            }
                        }

                        @Override
                        public void onUiEditFailed(EditUserViewModel editUser) {
                            if (editUser == mEditUser) {
                                onEditProfileFailed();
                            }
                        }
                    });
                } else {
                    onEditProfile();
                }
            }

            @Override
            public void onUiEditFailed(EditUserViewModel editUser) {
                if (editUser == mEditUser) {
                    onEditProfileFailed();
                }
            }
        });
    }

    void onCancel() {
        // Leaves without saving; the edit model's changes are simply dropped.
        getActivity().onBackPressed();
    }

    void onEditProfile() {
        NomLog.d("EditUserFragment", "onEditProfile Success.");
        Toast toast = Toast.makeText(getContext(), R.string.edit_profile_success, Toast.LENGTH_SHORT);
        toast.show();

        // Returns to the previous screen only after both the profile and any location update have
        // succeeded.
        getActivity().onBackPressed();
    }

    void onEditProfileFailed() {
        NomLog.d("EditUserFragment", "onEditProfileFailed.");
        Toast toast = Toast.makeText(getContext(), R.string.edit_profile_failure, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only records the view; losing it copies that field's text into the edit
        // model.
        if (hasFocus) {
            mCurrentFocus = v;
        } else {
            if (v == mEditName) {
                mEditUser.setName(mEditName.getText().toString());
            } else if (v == mEditTitle) {
                mEditUser.setTitle(mEditTitle.getText().toString());
            } else if (v == mEditDescription) {
                mEditUser.setDescription(mEditDescription.getText().toString());
            }
        }
    }

    @Override
    public void onLocationSelected(Location location) {
        mEditUser.setLocation(location);
    }

    @Override
    public void onLocationRemoved() {
        // A null location clears the location in the edit model.
        mEditUser.setLocation(null);
    }
}
