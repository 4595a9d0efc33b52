/*
 * Runs the whole posting flow: capture a photo, video or live stream with the camera, or pick
 * media from another app, then confirm it, upload it and post it to the user's channel as a new or
 * continued story. Screen panels are switched by configureView from the current ViewState, while
 * CaptureMode decides button selection, labels, hints and which capture or stop path a press
 * takes. CameraAdapter results come back through CameraListener, and uploads report through
 * MediaUploadViewModel listeners, so most state changes happen in callbacks. The selected media,
 * server ids and streaming details are saved to the instance state bundle and read back in
 * onCreate. After a post, ShareActivity is opened and its result decides what this activity
 * returns to its caller.
 */
package com.telsatia.nom.post;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.telsatia.nom.CommentListFragment;
import com.telsatia.nom.MediaProvider;
import com.telsatia.nom.NomApplication;
import com.telsatia.nom.OnBackPressedListener;
import com.telsatia.nom.R;
import com.telsatia.nom.location.LocationAddFragment;
import com.telsatia.nom.location.OnLocationSearchListener;
import com.telsatia.nom.share.ShareActivity;
import com.telsatia.service.NomMediaType;
import com.telsatia.util.CameraAdapter;
import com.telsatia.util.ContentBitmapFactory;
import com.telsatia.util.LocationName;
import com.telsatia.util.NomLog;
import com.telsatia.view.AutoFitTextureView;
import com.telsatia.view.LoopVideoView;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CommentViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.Location;
import com.telsatia.viewmodel.MediaUploadViewModel;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;

import java.io.File;

/**
 * Acts as host for the location fragment, which asks it to search for places and reports the
 * chosen or removed location, and for the comment list callbacks, which here only log, toggle
 * hearts or do nothing.
 */
public class PostActivity extends AppCompatActivity implements
        LocationAddFragment.OnLocationInteractionListener,
        CommentListFragment.OnInteractionListener {
    /**
     * Used both as a saved-state key and as the extra name for the postcard id in the result
     * intent built by finishPostWithResult.
     */
    public static final String POSTCARD_ID = "postcard_id";
    public static final String VIEW_POST = "view_post";

    /**
     * Keys for the instance state bundle; onSaveInstanceState writes every one of them and
     * onCreate reads them back.
     */
    private static final String VIEW_STATE_KEY = "view_state";
    private static final String CAPTURE_MODE_KEY = "capture_mode";
    private static final String LOCAL_MEDIA_URI = "local_media_uri";
    private static final String LOCAL_MIME_TYPE = "local_mime_type";
    private static final String MEDIA_ID = "media_id";
    private static final String STREAMING_URL = "streaming_url";
    private static final String STREAMING_SECRET = "streaming_secret";
    /**
     * Camera-only and camera-plus-audio permission requests share this code, so
     * onRequestPermissionsResult handles both the same way.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CODE_MEDIA = 2;
    private static final int REQUEST_CODE_LOCATION = 3;
    private static final int REQUEST_SHARE = 4;

    /**
     * Starting camera facing, applied in onCreate; onChangeCamera flips it from there.
     */
    private static final boolean DEFAULT_BACKFACING = true;

    /**
     * The photo, video and live modes are chosen with the mode buttons, while external is set only
     * after media comes back from the picker, and restartPreview turns external back into photo.
     */
    public enum CaptureMode {
        photo,
        video,
        live,
        external;

        /**
         * valueOf throws for a null or unknown name and the catch maps both to photo, so a bundle
         * missing the key restores photo mode.
         */
        public static CaptureMode fromString(String value) {
            try {
                return CaptureMode.valueOf(value);
            } catch (Exception ex) {
                // For error cases
                return photo;
            }
        }
    }

    /**
     * Names which panels are visible; each value has a matching configure method reached through
     * configureView.
     */
    public enum ViewState {
        capture,
        captureVideo,
        confirm,
        details,
        liveDetails,
        liveStreaming;

        /**
         * Falls back to capture for a null or unknown name, so a missing saved value restores the
         * capture screen.
         */
        public static ViewState fromString(String value) {
            try {
                return ViewState.valueOf(value);
            } catch (Exception ex) {
                // For error cases
                return capture;
            }
        }
    }

    // Camera Adapter
    private CameraAdapter mCameraAdapter;
    /**
     * True once addPost has been sent, which makes later postStory calls do nothing; only onCreate
     * and a post-again result from the share screen set it back to false.
     */
    private boolean mPosting;
    /**
     * Shared by video recording and live streaming: while it is true, the capture button stops the
     * current recording or stream instead of starting one.
     */
    private boolean mRecordingVideo;
    /**
     * Camera facing passed to openCamera by connectCamera and restartPreview.
     */
    private boolean mCameraBackFacing;
    private CameraListener mCameraListener;
    /**
     * Mode and state are written to the saved bundle, and onConfigurationChanged applies them
     * again after rebuilding the controls.
     */
    private CaptureMode mCurrentMode;
    private ViewState mCurrentState;
    /**
     * Created by setPostChannel, dropped in onStop and looked up again in onResume; posting needs
     * it along with mPostMedia.
     */
    private ChannelViewModel mPostChannel;
    /**
     * Tracks whether the confirm-screen video is playing, so the action button can toggle it.
     */
    private boolean mPreviewVideoPlaying;
    /**
     * Set by CameraListener when the camera opens or closes; connectCamera clears it before each
     * open.
     */
    private boolean mCameraOpened;
    // Capture View
    private AutoFitTextureView mPreviewView;
    private View mCaptureView;
    private ImageButton mPhotoButton;
    private ImageButton mVideoButton;
    private ImageButton mLiveButton;
    private View mRecordingView;
    private View mSelectionPreviewView;
    // Confirm View
    private ImageView mPreviewImage;
    private LoopVideoView mPreviewVideo;
    private ImageView mPreviewVideoAction;
    private View mConfirmView;
    private Button mRetakeButton;
    private Button mUseButton;
    // Post View
    private View mDarkOverlay;
    private View mPostDetailsView;
    private TextView mPostStoryView;
    private EditText mEditStoryTitleView;
    private Button mChangeStoryButton;
    private EditText mEditPostMessageView;
    private Button mPostButton;
    private ProgressBar mUploadProgress;
    private View mLiveStreamView;
    // Location
    private OnLocationSearchListener mOnLocationSearchListener;
    private LocationAddFragment mLocationFragment;
    private Location mLocation;
    // Preview data
    private String mCurrentFilename;
    /**
     * URI and MIME type of the media awaiting confirmation, filled by the capture-saved callbacks
     * or the picker result and cleared by restartPreview; a MIME type containing "video" selects
     * the video paths.
     */
    private Uri mCurrentMediaUri;
    private String mCurrentUriMimeType;


    /**
     * Upload in progress for the current media; replaced on each new upload and set to null on
     * failure or restart.
     */
    private MediaUploadViewModel mUploadViewModel;
    /**
     * Server media for the post, set when an upload completes or when the live streaming media is
     * created; onCreate rebuilds it from its id alone.
     */
    private MediaViewModel mPostMedia;
    /**
     * Postcard returned by a successful post, or rebuilt from the saved id; startStreaming,
     * stopStreaming and the result intent read it.
     */
    private PostcardViewModel mPostcard;
    /**
     * Streaming address and secret handed back by addStreamingVideo and passed to captureLive on
     * the camera adapter.
     */
    private String mLiveStreamingUrl;
    private String mLiveStreamingSecret;

    // Manual vs Automatic screen captures
    private static final boolean MANUAL_LIVE_THUMBNAIL = false;

    /**
     * The application object holds the logged-in user and the active channel that this activity
     * reads and sets.
     */
    NomApplication getNomApplication() {
        NomApplication app = (NomApplication)getApplicationContext();
        return app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        // Sets the window's rotation animation right after the layout is set, before any view is
        // looked up.
        setRotationAnimation();

        // Capture View
        mPreviewView = (AutoFitTextureView) findViewById(R.id.surfacePreviewView);
        mCaptureView = findViewById(R.id.viewCapture);
        mPhotoButton = (ImageButton) findViewById(R.id.imagePhotoButton);
        mVideoButton = (ImageButton) findViewById(R.id.imageVideoButton);
        mLiveButton = (ImageButton) findViewById(R.id.imageLiveButton);
        mRecordingView = findViewById(R.id.viewRecordingView);
        mSelectionPreviewView = findViewById(R.id.viewPreview);
        // Confirm View
        mPreviewImage = (ImageView) findViewById(R.id.imagePreview);
        mPreviewVideo = (LoopVideoView) findViewById(R.id.videoPreview);
        mPreviewVideoAction = (ImageView) findViewById(R.id.imageVideoAction);
        mPreviewVideoAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumePreviewVideoPlayback(!mPreviewVideoPlaying);
            }
        });


        mConfirmView = findViewById(R.id.viewConfirmUse);
        mRetakeButton = (Button)findViewById(R.id.buttonRetake);
        mUseButton = (Button)findViewById(R.id.buttonUse);
        // Post View
        mDarkOverlay = findViewById(R.id.viewDarkOverlay);
        mPostDetailsView = findViewById(R.id.viewPostDetails);
        mPostStoryView = (TextView) findViewById(R.id.textPostStory);
        mEditStoryTitleView = (EditText) findViewById(R.id.editStoryTitle);
        mChangeStoryButton = (Button) findViewById(R.id.buttonChangeStory);
        mEditPostMessageView = (EditText) findViewById(R.id.editPostMessage);
        mPostButton = (Button) findViewById(R.id.buttonPost);
        mUploadProgress = (ProgressBar) findViewById(R.id.progressUploadMedia);
        mLiveStreamView = findViewById(R.id.viewLiveStream);

        // Location
        mLocationFragment = LocationAddFragment.newInstance(false);
        // The location fragment fills the viewLocation container; it later calls onLocationSearch,
        // onLocationSelected and onLocationRemoved on this activity.
        if (mLocationFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.viewLocation, mLocationFragment, "AddLocation");
            fragmentTransaction.commit();
        }
        mOnLocationSearchListener = null;
        mLocation = null;

        mCameraListener = new CameraListener();

        // Defaults for a fresh start; the values from a saved bundle replace them.
        CaptureMode currentMode = CaptureMode.photo;
        ViewState currentState = ViewState.capture;
        if (savedInstanceState != null) {
            currentState = ViewState.fromString(savedInstanceState.getString(VIEW_STATE_KEY));
            currentMode = CaptureMode.fromString(savedInstanceState.getString(CAPTURE_MODE_KEY));
            String localMediaUrl = savedInstanceState.getString(LOCAL_MEDIA_URI);
            if (localMediaUrl != null) {
                mCurrentMediaUri = Uri.parse(localMediaUrl);
                mCurrentUriMimeType = savedInstanceState.getString(LOCAL_MIME_TYPE);
            }

            // A zero id means no media, which matches the 0 that onSaveInstanceState writes when
            // mPostMedia is null.
            int mediaId = savedInstanceState.getInt(MEDIA_ID, 0);
            if (mediaId != 0) {
                mPostMedia = new MediaViewModel(mediaId);
            }
            // Streaming address and secret are read only when a postcard id was saved, so a stream
            // can be resumed only when its postcard is known.
            int postcardId = savedInstanceState.getInt(POSTCARD_ID, 0);
            if (postcardId != 0) {
                mPostcard = new PostcardViewModel(postcardId);
                mLiveStreamingUrl = savedInstanceState.getString(STREAMING_URL);
                mLiveStreamingSecret = savedInstanceState.getString(STREAMING_SECRET);
            }
        }

        // The mode has to be set before configureView, because the confirm and post panels pick
        // labels and hints from mCurrentMode. The adapter is still null at this point, so no
        // permission request is made here.
        setCaptureMode(currentMode);
        configureView(currentState);
        // configureConfirmView loads the preview by itself but configurePostView does not, so the
        // details state needs this explicit call.
        if (mCurrentState == ViewState.details) {
            updateSelectionPreview();
        }

        // Without a logged-in user the activity cancels and finishes; otherwise the default
        // channel is loaded now, and if there is none, onResume's createDefaultChannel tries to
        // make one.
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser == null) {
            showMessage(R.string.session_logged_in_user_required);
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            ChannelViewModel postChannel = currentUser.getDefaultChannel();
            if (postChannel != null) {
                setPostChannel(postChannel.getId());
            }
        }

        // The adapter starts out null, so onResume's waitForCamera creates it and requests the
        // camera permission.
        mPosting = false;
        mCameraBackFacing = DEFAULT_BACKFACING;
        mCameraAdapter = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing only closes the camera; the adapter object is kept until onStop releases it.
        if (mCameraAdapter != null) {
            mCameraAdapter.closeCamera();
        }
    }

    /**
     * The channel is dropped here and taken again in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // stopPosting pairs with startPosting in onResume. The handlers are reset before the field
        // is cleared, and onResume then loads a fresh channel.
        if (mPostChannel != null) {
            mPostChannel.stopPosting(null);
            mPostChannel.resetAllChangeHandlers();
            mPostChannel = null;
        }

        // Once the adapter is released and set to null, waitForCamera has to build a new one on
        // the next resume, and the pending 100 ms retry stops.
        if (mCameraAdapter != null) {
            mCameraAdapter.release();
            mCameraAdapter = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the default channel has to be created on the server, mPostChannel stays null until
        // the callback arrives, so startPosting is skipped for it in this pass.
        if (mPostChannel == null) {
            createDefaultChannel();
        }
        if (mPostChannel != null) {
            mPostChannel.startPosting(null);
        }
        // Reopens the camera each time the activity resumes, asking for the permission first if it
        // is missing.
        waitForCamera();
    }

    @Override
    public void onBackPressed() {
        // In confirm, details and live details, back returns to the capture screen; during a live
        // stream it ends the stream, which leads on to sharing; in capture and captureVideo the
        // default back behaviour runs.
        switch (mCurrentState) {
            case confirm:
            case details:
            case liveDetails:
                NomLog.d("PostActivity", "onBackPressed -> restartPreview - current state:" + mCurrentState.toString());
                restartPreview();
                break;
            case liveStreaming:
                NomLog.d("PostActivity", "onBackPressed -> stopStreaming - current state:" + mCurrentState.toString());
                stopStreaming();
                break;

            default:
                NomLog.d("PostActivity", "onBackPressed -> default - current state:" + mCurrentState.toString());
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the capture controls are inflated again for the new configuration, so the
        // references to the old buttons are replaced; the other panels keep their views.
        ViewGroup parentView = (ViewGroup)mCaptureView.getParent();
        parentView.removeView(mCaptureView);
        View view = getLayoutInflater().inflate(R.layout.fragment_post_controls, parentView, true);
        mCaptureView = view.findViewById(R.id.viewCapture);
        mPhotoButton = (ImageButton) view.findViewById(R.id.imagePhotoButton);
        mVideoButton = (ImageButton) view.findViewById(R.id.imageVideoButton);
        mLiveButton = (ImageButton) view.findViewById(R.id.imageLiveButton);

        // The camera is told the new display rotation so the preview orientation follows the
        // device.
        if (mCameraAdapter != null) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            mCameraAdapter.updateSurfaceRotation(rotation);
        }

        // Selection, visibility and the preview are applied again to the rebuilt controls, just as
        // onCreate does.
        setCaptureMode(mCurrentMode);
        configureView(mCurrentState);
        if (mCurrentState == ViewState.details) {
            updateSelectionPreview();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Enum names are stored so that fromString can parse them back; missing ids are stored as
        // 0.
        outState.putString(VIEW_STATE_KEY, mCurrentState.toString());
        outState.putString(CAPTURE_MODE_KEY, mCurrentMode.toString());
        outState.putString(LOCAL_MEDIA_URI, mCurrentMediaUri != null ? mCurrentMediaUri.toString() : null);
        outState.putString(LOCAL_MIME_TYPE, mCurrentUriMimeType);
        outState.putInt(MEDIA_ID, mPostMedia != null ? mPostMedia.getId() : 0);
        outState.putInt(POSTCARD_ID, mPostcard != null ? mPostcard.getId() : 0);
        outState.putString(STREAMING_URL, mLiveStreamingUrl);
        outState.putString(STREAMING_SECRET, mLiveStreamingSecret);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays (an interrupted request) or any single non-granted result count as a
        // denial; on a denial nothing else happens until the next waitForCamera or capture attempt
        // asks again.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            boolean deniedPermission = false;
            if (permissions == null || permissions.length == 0 ||
                    grantResults == null || grantResults.length == 0) {
                // Permission denied
                deniedPermission = true;
            } else {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        deniedPermission = true;
                        break;
                    }
                }
            }
            // Once permission is granted, the camera is connected right away, whether the request
            // came from the photo path or the video path.
            if (!deniedPermission) {
                waitForCamera();
            }
        }
    }

    private void setRotationAnimation() {
        // A crossfade replaces the default rotation animation when the display rotates.
        int rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = rotationAnimation;
        win.setAttributes(winParams);
    }

    private void waitForCamera() {
        // Without the camera permission this only sends the request, and
        // onRequestPermissionsResult calls back here if it is granted.
        boolean hasCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!hasCamera) {
            // Wait for permissions request result
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
        else {
            // The adapter is reused if present; a ready adapter connects right away, an
            // uninitialised one is initialised first, and if init has not finished the check runs
            // again in 100 ms on the preview view's handler.
            if (mCameraAdapter == null) {
                mCameraAdapter = CameraAdapter.newInstance(this);
            }
            if (mSelectionPreviewView != null && mCameraAdapter != null) {
                if (mCameraAdapter.isReady()) {
                    connectCamera();
                } else {
                    mCameraAdapter.init(this);
                    if (mCameraAdapter.isInit()) {
                        connectCamera();
                    } else {
                        int waitMillis = 100;
                        NomLog.d("PostActivity", "waitForCamera: " + Integer.toString(waitMillis));
                        mSelectionPreviewView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // onStop let the adapter go; onResume waits for the camera again.
                                if (mCameraAdapter != null) {
                                    waitForCamera();
                                }
                            }
                        }, waitMillis);
                    }
                }
            }
        }
    }

    /**
     * Photos need only the camera permission.
     */
    private boolean checkPhotoPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPhotoPermissions() {
        if (!checkPhotoPermissions()) {
            // Wait for permissions request result
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Video and live both need the camera and the microphone, and both checks have to pass.
     */
    private boolean checkVideoPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestVideoPermissions() {
        if (!checkVideoPermissions()) {
            // Wait for permissions request result
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private void connectCamera() {
        NomLog.d("PostActivity", "connectCamera");

        // The listener and the preview surface are attached before openCamera, so the open result
        // and the frames have somewhere to go; the outcome arrives as onCameraOpened or
        // onCameraError.
        mCameraOpened = false;
        mCameraAdapter.setCameraListener(mCameraListener);
        mCameraAdapter.attachPreviewSurface(mPreviewView);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        mCameraAdapter.openCamera(mCameraBackFacing, rotation);
    }

    public void configureView(ViewState viewState) {
        // The state is recorded before the panels change, so the back handling, saving and camera
        // callbacks see the new value.
        mCurrentState = viewState;
        switch (mCurrentState) {
            case confirm:
                configureConfirmView();
                break;
            case details:
                configurePostView();
                break;
            case liveDetails:
                configureLiveDetailsView();
                break;
            case liveStreaming:
                configureLiveStreamingView();
                break;
            case captureVideo:
                configureRecordingView();
                break;
            case capture:
                configureCaptureView();
                break;
            default:
                configureCaptureView();
                break;
        }
    }

    public void setCaptureMode(CaptureMode captureMode) {
        // The three mode buttons show the selection; in external mode none of them is selected.
        mCurrentMode = captureMode;

        mPhotoButton.setSelected(mCurrentMode == CaptureMode.photo);
        mVideoButton.setSelected(mCurrentMode == CaptureMode.video);
        mLiveButton.setSelected(mCurrentMode == CaptureMode.live);

        // Permissions are requested only once an adapter exists; external mode asks for none.
        if (mCameraAdapter != null) {
            switch (mCurrentMode) {
                case photo:
                    requestPhotoPermissions();
                    break;
                case video:
                case live:
                    requestVideoPermissions();
                    break;
            }
        }
    }

    /**
     * Short toast for a string resource; every user-facing error in this activity goes through it.
     */
    public void showMessage(@StringRes int string) {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Camera preview and capture controls only; playback of a confirm-screen video is stopped so
     * it does not keep running out of sight.
     */
    private void configureCaptureView() {
        mPreviewVideo.stopPlayback();

        mPreviewView.setVisibility(View.VISIBLE);
        mCaptureView.setVisibility(View.VISIBLE);
        mRecordingView.setVisibility(View.GONE);
        mSelectionPreviewView.setVisibility(View.GONE);
        mConfirmView.setVisibility(View.GONE);
        mDarkOverlay.setVisibility(View.GONE);
        mPostDetailsView.setVisibility(View.GONE);
        mUploadProgress.setVisibility(View.GONE);
        mLiveStreamView.setVisibility(View.GONE);
    }

    /**
     * Hides the capture controls and shows the recording panel over the live camera preview while
     * a video is being recorded.
     */
    private void configureRecordingView() {
        mPreviewView.setVisibility(View.VISIBLE);
        mCaptureView.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.VISIBLE);
        mSelectionPreviewView.setVisibility(View.GONE);
        mConfirmView.setVisibility(View.GONE);
        mDarkOverlay.setVisibility(View.GONE);
        mPostDetailsView.setVisibility(View.GONE);
        mUploadProgress.setVisibility(View.GONE);
        mLiveStreamView.setVisibility(View.GONE);
    }

    /**
     * Hides the camera and shows the chosen media with retake and use buttons. For picked media
     * the labels depend on the MIME type, photo mode uses photo labels, and video and live use
     * video labels.
     */
    private void configureConfirmView() {
        mPreviewView.setVisibility(View.GONE);
        mCaptureView.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.GONE);
        mConfirmView.setVisibility(View.VISIBLE);
        mDarkOverlay.setVisibility(View.GONE);
        mPostDetailsView.setVisibility(View.GONE);
        mUploadProgress.setVisibility(View.GONE);
        mLiveStreamView.setVisibility(View.GONE);
        mSelectionPreviewView.setVisibility(View.VISIBLE);
        if (mCurrentMode == CaptureMode.external) {
            mRetakeButton.setText(R.string.post_pick_another);
            if (mCurrentUriMimeType != null && mCurrentUriMimeType.contains("video")) {
                mUseButton.setText(R.string.post_use_video);
            }
            else {
                mUseButton.setText(R.string.post_use_photo);
            }
        }
        else if (mCurrentMode == CaptureMode.photo) {
            mRetakeButton.setText(R.string.post_retake);
            mUseButton.setText(R.string.post_use_photo);
        }
        else {
            mRetakeButton.setText(R.string.post_retake);
            mUseButton.setText(R.string.post_use_video);
        }
        updateSelectionPreview();
    }

    /**
     * Shows the chosen media behind a dark overlay with the post form and upload progress. Any
     * mode other than photo gets the video hint, so an image picked in external mode shows the
     * video hint.
     */
    private void configurePostView() {
        mPreviewView.setVisibility(View.GONE);
        mCaptureView.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.GONE);
        mConfirmView.setVisibility(View.GONE);
        mDarkOverlay.setVisibility(View.VISIBLE);
        mPostDetailsView.setVisibility(View.VISIBLE);
        mUploadProgress.setVisibility(View.VISIBLE);
        mLiveStreamView.setVisibility(View.GONE);
        mSelectionPreviewView.setVisibility(View.VISIBLE);
        if (mCurrentMode == CaptureMode.photo) {
            mEditPostMessageView.setHint(R.string.post_photo_title);
        }
        else {
            mEditPostMessageView.setHint(R.string.post_video_title);
        }
        updatePostStoryTitle();
        updatePostButton();
    }

    /**
     * Keeps the camera preview behind the overlay and shows the post form without media or a
     * progress bar, ready to title a live post.
     */
    private void configureLiveDetailsView() {
        mPreviewView.setVisibility(View.VISIBLE);
        mCaptureView.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.GONE);
        mConfirmView.setVisibility(View.GONE);
        mDarkOverlay.setVisibility(View.VISIBLE);
        mPostDetailsView.setVisibility(View.VISIBLE);
        mUploadProgress.setVisibility(View.GONE);
        mLiveStreamView.setVisibility(View.GONE);
        mSelectionPreviewView.setVisibility(View.GONE);
        mEditPostMessageView.setHint(R.string.post_live_title);
        updatePostStoryTitle();
        updatePostButton();
    }

    /**
     * Shows only the camera preview and the container where startStreaming puts the live host
     * fragment.
     */
    private void configureLiveStreamingView() {
        mPreviewView.setVisibility(View.VISIBLE);
        mCaptureView.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.GONE);
        mConfirmView.setVisibility(View.GONE);
        mDarkOverlay.setVisibility(View.GONE);
        mPostDetailsView.setVisibility(View.GONE);
        mUploadProgress.setVisibility(View.GONE);
        mSelectionPreviewView.setVisibility(View.GONE);
        mLiveStreamView.setVisibility(View.VISIBLE);
    }

    private void updatePostStoryTitle() {
        String currentStoryTitle = null;
        if (mPostChannel != null) {
            StoryViewModel activeStory = mPostChannel.getActiveStory();
            if (activeStory != null) {
                currentStoryTitle = activeStory.getTitle();
            }
        }

        // With an active story the title is filled in and locked, and the change button can unlock
        // it; without one the field is enabled, but any text it already holds is left in place.
        if (currentStoryTitle != null) {
            mPostStoryView.setText(R.string.post_continue_story);
            mEditStoryTitleView.setText(currentStoryTitle);
            mEditStoryTitleView.setEnabled(false);
            mChangeStoryButton.setVisibility(View.VISIBLE);
        }
        else {
            mPostStoryView.setText(R.string.post_start_story);
            mEditStoryTitleView.setEnabled(true);
            mChangeStoryButton.setVisibility(View.GONE);
        }
    }

    private void updatePostButton() {
        // Posting needs both uploaded media and a channel; this is called again whenever either of
        // them changes.
        boolean postEnabled = mPostMedia != null && mPostChannel != null;
        if (postEnabled) {
            mPostButton.setText(R.string.post_action_post);
            mPostButton.setEnabled(true);
        }
        else {
            mPostButton.setText(R.string.post_action_post_waiting);
            mPostButton.setEnabled(false);
        }
    }

    private void switchCamera(boolean backFacing) {
        // The adapter stays, so waitForCamera reconnects through connectCamera, which opens the
        // camera with the new facing.
        mCameraBackFacing = backFacing;

        if (mCameraAdapter != null) {
            mCameraAdapter.closeCamera();
        }

        waitForCamera();
    }

    private void resumePreviewVideoPlayback(boolean resume) {
        // The icon shows the action the next tap will take: pause while the video plays, play
        // while it is paused.
        mPreviewVideoPlaying = resume;

        if (mPreviewVideoPlaying) {
            mPreviewVideo.start();
            mPreviewVideoAction.setImageResource(android.R.drawable.ic_media_pause);
        }
        else {
            mPreviewVideo.pause();
            mPreviewVideoAction.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    private void updateSelectionPreview() {
        // A null MIME type takes the image branch. Video plays in a loop view straight away, while
        // images are decoded to fit the screen's pixel size and drawn with the matrix that
        // decodeBitmap fills.
        if (mCurrentUriMimeType != null && mCurrentUriMimeType.contains("video")) {
            mPreviewImage.setVisibility(View.GONE);
            mPreviewVideo.setVisibility(View.VISIBLE);
            mPreviewVideoAction.setVisibility(View.VISIBLE);
            if (mCurrentMediaUri != null) {
                mPreviewVideo.setVideoURI(mCurrentMediaUri);
                resumePreviewVideoPlayback(true);
            }
            else {
                mPreviewVideo.stopPlayback();
            }
        }
        else {
            mPreviewImage.setVisibility(View.VISIBLE);
            mPreviewVideo.setVisibility(View.GONE);
            mPreviewVideoAction.setVisibility(View.GONE);
            mPreviewVideo.stopPlayback();
            if (mCurrentMediaUri != null) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                Matrix bitmapMatrix = new Matrix();
                Bitmap bitmap = ContentBitmapFactory.decodeBitmap(this, mCurrentMediaUri, width, height, bitmapMatrix);
                mPreviewImage.setImageBitmap(bitmap);
                NomLog.d("PostActivity", "Image Matrix: " + bitmapMatrix.toString());
                mPreviewImage.setScaleType(ImageView.ScaleType.MATRIX);
                mPreviewImage.setImageMatrix(bitmapMatrix);
                NomLog.d("PostActivity", "Image Draw Matrix: " + mPreviewImage.getImageMatrix().toString());
            }
            else {
                // With no media URI the image and its matrix are cleared and the default
                // centre-crop scaling comes back.
                mPreviewImage.setImageBitmap(null);
                mPreviewImage.setImageMatrix(null);
                mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    public void restartPreview() {
        // Throws away the selected media and upload state but keeps mPostcard, the streaming
        // details and mPosting, so a post already made is not undone.
        mCurrentFilename = null;
        mCurrentMediaUri = null;
        mCurrentUriMimeType = null;
        mPostMedia = null;
        mRecordingVideo = false;
        mUploadViewModel = null;
        // Picked media has no camera mode of its own, so the user is returned to photo mode.
        if (mCurrentMode == CaptureMode.external) {
            // Force Back
            setCaptureMode(CaptureMode.photo);
        }
        configureView(ViewState.capture);

        // Resume Preview; a released camera is reopened by waitForCamera on resume
        if (mCameraAdapter == null) {
            return;
        }
        // A ready camera only restarts its preview; otherwise it is opened again with the current
        // facing.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (mCameraAdapter.isReady()) {
            mCameraAdapter.startPreview(rotation);
        }
        else {
            mCameraAdapter.openCamera(mCameraBackFacing, rotation);
        }
    }

    public void capturePhoto() {
        // Without permission the user sees a toast and a request, and has to press capture again
        // after granting it.
        boolean hasCamera = checkPhotoPermissions();
        if (!hasCamera) {
            showMessage(R.string.permission_missing_photo);
            requestPhotoPermissions();
        }
        else {
            // Writes to the cache directory under a name of the form nom_photo_ plus the current
            // milliseconds; onCapturePhotoSaved later moves the screen to confirm.
            File baseDir = getCacheDir();
            String photoFile = baseDir.getAbsolutePath() + "/nom_photo_" + System.currentTimeMillis();
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            NomLog.d("PostActivity", "capturePhoto: " + photoFile + " - rotation: " + Integer.toString(rotation));
            mCameraAdapter.capturePhoto(photoFile, true, rotation);
        }
    }

    public void captureVideo() {
        // The same button starts and stops recording: a first press starts it, and a press while
        // mRecordingVideo is set stops it.
        boolean hasCamera = checkVideoPermissions();
        if (!hasCamera) {
            showMessage(R.string.permission_missing_video);
            requestVideoPermissions();
        }
        else if (mRecordingVideo) {
            stopRecording();
        }
        else {
            // The recording panel is shown before recording starts, and the flag is set only after
            // the adapter call; onCaptureVideoSaved then opens the confirm screen.
            configureView(ViewState.captureVideo);

            File baseDir = getCacheDir();
            String videoFile = baseDir.getAbsolutePath() + "/nom_video_" + System.currentTimeMillis();
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            NomLog.d("PostActivity", "captureVideo: " + videoFile + " - rotation: " + Integer.toString(rotation));
            mCameraAdapter.captureVideo(videoFile, true, rotation);

            mRecordingVideo = true;
        }
    }

    public void captureLive() {
        // Live uses the video permissions; a press during a stream ends it through stopStreaming.
        boolean hasCamera = checkVideoPermissions();
        if (!hasCamera) {
            showMessage(R.string.permission_missing_video);
            requestVideoPermissions();
        }
        else if (mRecordingVideo) {
            stopStreaming();
        }
        else {
            // Before there is a postcard and streaming details, the first press only asks the
            // server for streaming media sized for the current rotation. Once those exist, for
            // example after recreation, the stream starts directly.
            if (mPostcard == null || mLiveStreamingUrl == null || mLiveStreamingSecret == null) {
                mUploadViewModel = new MediaUploadViewModel();
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                Size streamingSize = mCameraAdapter.getLiveStreamingSize(rotation);
                mUploadViewModel.addStreamingVideo(this, streamingSize.getWidth(), streamingSize.getHeight(), new MediaUploadViewModel.OnUiStreamingListener(this){
                    @Override
                    public void onUiStreaming(int mediaId, String streamingUrl, String streamingSecret) {
                        // The media id and streaming details are stored and the live post form
                        // opens; posting it then starts the stream from postStory's callback.
                        mPostMedia = new MediaViewModel(mediaId);
                        mLiveStreamingUrl = streamingUrl;
                        mLiveStreamingSecret = streamingSecret;
                        configureView(ViewState.liveDetails);
                    }

                    @Override
                    public void onUiStreamingFailed() {
                        // On failure the upload model is dropped, so the next press asks the
                        // server again.
                        showMessage(R.string.post_failed);
                        mUploadViewModel = null;
                    }
                });


            }
            else {
                startStreaming();
            }
        }
    }

    private void captureLiveThumbnail() {
        // Captures a still under a nom_thumbnail_ name; the result arrives through the same
        // onCapturePhotoSaved callback as a normal photo.
        File baseDir = getCacheDir();
        String photoFile = baseDir.getAbsolutePath() + "/nom_thumbnail_" + System.currentTimeMillis();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        NomLog.d("PostActivity", "captureLiveThumbnail: " + photoFile + " - rotation: " + Integer.toString(rotation));
        mCameraAdapter.capturePhoto(photoFile, true, rotation);
    }

    private void uploadLiveThumbnail(Uri fileUri, String mimeType) {
        NomLog.d("PostActivity", "uploadLiveThumbnail: " + fileUri + " - " + mimeType);
        // Both the streaming media and its upload model from captureLive are needed; the thumbnail
        // is attached to that media id and its progress is shown from 0 to 100.
        if (mPostMedia != null && mUploadViewModel != null) {
            mUploadProgress.setMax(100);
            mUploadProgress.setProgress(0);
            mUploadProgress.setVisibility(View.VISIBLE);
            mUploadViewModel.addThumbnail(this, fileUri, mimeType, mPostMedia.getId(), new PostActivity.OnThumbnailCreateListener(this));
        }
    }

    private void startStreaming() {
        // All four values are needed; if any is missing the user gets a failure toast and is sent
        // back to capture.
        if (mLiveStreamingUrl == null || mLiveStreamingSecret == null || mPostcard == null || mPostChannel == null) {
            showMessage(R.string.post_failed);
            restartPreview();
        }
        else {
            // The channel is marked active for the duration of the stream; sharePostWithResult
            // clears it.
            getNomApplication().setActiveChannel(mPostChannel);
            LiveHostFragment fragment = LiveHostFragment.newInstance(mPostcard.getId());
            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.viewLiveStream, fragment, "LiveStream");
                fragmentTransaction.commit();
            }
            // The streaming view is shown before the push starts, and the flag is set afterwards,
            // so a later capture press or back press stops the stream.
            configureView(ViewState.liveStreaming);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            NomLog.d("PostActivity", "captureLive: " + mLiveStreamingUrl + " - rotation: " + Integer.toString(rotation));
            // onCameraOpened calls this method again when the camera reopens in the streaming
            // state, which replaces the host fragment and restarts the push.
            mCameraAdapter.captureLive(mLiveStreamingUrl, mLiveStreamingSecret, rotation);

            mRecordingVideo = true;
        }
    }

    private void stopStreaming() {
        NomLog.d("PostActivity", "captureLive: stop");
        // The camera push is stopped only if it is running.
        if (mRecordingVideo) {
            mCameraAdapter.stopLive();
            mRecordingVideo = false;
        }

        // With a postcard and media, the server is told the stream is over and sharing follows
        // whether that call succeeds or fails; without them the user is sent back to capture.
        if (mPostcard != null && mPostMedia != null) {
            mPostcard.finishStreaming(new PostcardViewModel.OnUiFinishStreamingListener(this) {
                @Override
                public void onUiFinishStreaming(PostcardViewModel postcard) {
                    sharePostWithResult();
                }

                @Override
                public void onUiFinishStreamingFailed(PostcardViewModel postcard) {
                    NomLog.d("PostActivity", "finishStreamingVideo failed.  finishing post anyway.");
                    sharePostWithResult();
                }
            });
        }
        else {
            restartPreview();
        }
    }

    private void stopRecording() {
        NomLog.d("PostActivity", "captureVideo: stop");
        // Recording is stopped only if it is running; onCaptureVideoSaved then opens the confirm
        // screen.
        if (mRecordingVideo) {
            mCameraAdapter.stopVideo();
            mRecordingVideo = false;
        }
    }

    public void postStory() {
        // Checks run in this order: channel, uploaded media, not already posting, and a non-empty
        // story title. A repeat press while posting does nothing.
        if (mPostChannel == null) {
            showMessage(R.string.session_default_channel_required);
        }
        else if (mPostMedia == null) {
            showMessage(R.string.post_wait_media_upload_complete);
        }
        else if (!mPosting) {
            String storyTitle = mEditStoryTitleView.getText().toString();
            String postMessage = mEditPostMessageView.getText().toString();
            if (storyTitle.isEmpty()) {
                showMessage(R.string.post_story_title_required);
            }
            else {
                // An empty message is sent as null.
                if (postMessage.isEmpty()) {
                    postMessage = null;
                }

                // A title equal to the active story's continues that story and sends a null title.
                // For example, with active story "Beach", leaving "Beach" sends existing true and
                // title null, while typing "Beach day" starts a new story named "Beach day".
                boolean existingStory = false;
                StoryViewModel activeStory = mPostChannel.getActiveStory();
                if (activeStory != null) {
                    String currentStoryTitle = activeStory.getTitle();
                    if (storyTitle.equals(currentStoryTitle)) {
                        existingStory = true;
                        storyTitle = null;

                    }
                }
                // On success a live post goes on to streaming and other posts go to sharing; on
                // failure mPostcard is cleared, so sharing finishes the activity as cancelled.
                ChannelViewModel.OnPostListener postListener = new ChannelViewModel.OnUiPostListener(this) {
                    @Override
                    public void onUiPost(ChannelViewModel channel, PostcardViewModel postcard) {
                        mPostcard = postcard;
                        if (mCurrentMode == CaptureMode.live) {
                            startStreaming();
                        }
                        else {
                            sharePostWithResult();
                        }
                    }

                    @Override
                    public void onUiPostFailed(ChannelViewModel channel) {
                        mPostcard = null;
                        sharePostWithResult();
                    }
                };

                // The flag is set before the request, so taps made while waiting are ignored; the
                // location overload is used only when a place was chosen.
                mPosting = true;
                if (mLocation != null) {
                    mPostChannel.addPost(mPostMedia.getId(), postMessage, existingStory, storyTitle, mLocation, postListener);
                }
                else {
                    mPostChannel.addPost(mPostMedia.getId(), postMessage, existingStory, storyTitle, postListener);
                }
            }
        }
    }

    /**
     * An exception from startActivityForResult is only logged.
     */
    void shareLink(int postcardId, String viewSource) {
        // Opens the share screen for the new postcard; its result comes back to onActivityResult
        // under REQUEST_SHARE.
        try {
            Intent shareIntent = new Intent(this, ShareActivity.class);
            shareIntent.putExtra(ShareActivity.POSTCARD_ID, postcardId);
            shareIntent.putExtra(ShareActivity.NEW_POST, true);
            shareIntent.putExtra(ShareActivity.VIEW_SOURCE, viewSource);
            startActivityForResult(shareIntent, REQUEST_SHARE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sharePostWithResult() {
        // Clears the channel that startStreaming marked active, then shares the postcard if there
        // is one, or finishes as failed.
        getNomApplication().setActiveChannel(null);
        if (mPostcard != null) {
            shareLink(mPostcard.getId(), PostcardViewModel.ViewSource.post.toString());
        }
        else {
            finishPostWithResult(false);
        }
    }

    private void finishPostWithResult(boolean viewPost) {
        // On success the post URL, if any, becomes the result data, along with the postcard id and
        // whether the caller should show the post; without a postcard the result is cancelled.
        if (mPostcard != null) {
            showMessage(R.string.post_success);
            Intent result = new Intent();
            String url = mPostcard.getPostUrl();
            if (url != null) {
                result.setData(Uri.parse(url));
            }
            else {
                result.setData(null);
            }
            result.putExtra(PostActivity.POSTCARD_ID, mPostcard.getId());
            result.putExtra(PostActivity.VIEW_POST, viewPost);
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            showMessage(R.string.post_failed);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    void searchLocation(Double latitude, Double longitude) {
        // Opens the place autocomplete overlay. If Play services is missing or needs repair the
        // exception is only logged, nothing opens, and the location listener is not called.
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                    .build(this);
            startActivityForResult(intent, REQUEST_CODE_LOCATION);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public void onSelectCaptureMode(View v)
    {
        // Matches the clicked view by identity against the current button fields, which
        // onConfigurationChanged replaces when it rebuilds the controls.
        if (v == mPhotoButton) {
            setCaptureMode(CaptureMode.photo);
        }
        else if (v == mVideoButton) {
            setCaptureMode(CaptureMode.video);
        }
        else if (v == mLiveButton) {
            setCaptureMode(CaptureMode.live);
        }
    }

    public void onChangeCamera(View v) {
        // Flips between the front and back cameras and reconnects.
        switchCamera(!mCameraBackFacing);
    }

    public void onDoCapture(View v) {
        NomLog.d("PostActivity", "onDoCapture: " + mCurrentMode);
        // External mode has no case here, so pressing capture in that mode does nothing.
        switch (mCurrentMode) {
            case photo:
                capturePhoto();
                break;
            case video:
                captureVideo();
                break;
            case live:
                captureLive();
                break;
        }
    }

    public void onDoPickMedia(View v) {
        // Opens the chooser for picking or capturing media outside this activity.
        startPickMediaActivity();
    }

    public void onDoRetake(View v) {
        // Drops the current media and returns to the capture screen.
        restartPreview();
    }

    public void onDoUse(View v) {
        // In live mode the media becomes the stream's thumbnail; otherwise it is uploaded as the
        // post's media. retryMediaUpload also calls this with a null view, which uploads the same
        // URI again.
        if (mCurrentMediaUri != null) {
            if (mCurrentMode == CaptureMode.live) {
                uploadLiveThumbnail(mCurrentMediaUri, mCurrentUriMimeType);
            }
            else {
                createMediaFromLocalUri(mCurrentMediaUri, mCurrentUriMimeType);
            }

            // Makes sure a channel is being loaded, because the post button needs one.
            if (mPostChannel == null) {
                createDefaultChannel();
            }

            // The form opens straight away, without waiting for the upload; updatePostButton keeps
            // Post disabled until mPostMedia is set.
            if (mCurrentMode == CaptureMode.live) {
                configureView(ViewState.liveDetails);
            }
            else {
                configureView(ViewState.details);
            }
        }
        else {
            showMessage(R.string.post_failed);
            restartPreview();
        }
    }

    public void onDoChangeStory(View v) {
        // Unlocks the title so the user can type another one; postStory treats a title that
        // differs from the active story's as a new story.
        mEditStoryTitleView.setEnabled(true);
        mChangeStoryButton.setVisibility(View.GONE);
    }

    public void onDoPost(View v) {
        NomLog.d("PostActivity", "onDoPost: " + mCurrentMode + " - Media Id: " + (mPostMedia != null ? Integer.toString(mPostMedia.getId()) : "None"));
        // The keyboard is hidden before posting so it does not cover the result toasts.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(mPostButton.getWindowToken(), 0);
        }

        postStory();
    }

    public void onStopCapture(View v) {
        NomLog.d("PostActivity", "onStopCapture: " + mCurrentMode + " - Media Id: " + (mPostMedia != null ? Integer.toString(mPostMedia.getId()) : "None"));
        // Photos have nothing to stop; video stops recording, and live ends the stream and goes on
        // to sharing.
        switch (mCurrentMode) {
            case photo:
                break;
            case video:
                stopRecording();
                break;
            case live:
                stopStreaming();
                break;
        }
    }

    @Override
    public void onLocationSearch(OnLocationSearchListener listener) {
        // The listener is kept so the place picked in onActivityResult can be handed back to it;
        // no coordinates are passed to the search.
        mOnLocationSearchListener = listener;
        searchLocation(null, null);
    }

    @Override
    public void onLocationSelected(Location location) {
        // The chosen place is stored until postStory sends it with the post.
        mLocation = location;
    }

    @Override
    public void onLocationRemoved() {
        // With no location, postStory uses the addPost overload without one.
        mLocation = null;
    }

    public void startPickMediaActivity() {
        // The chooser offers any content type, plus camera photo and camera video as extra
        // options; the result comes back under REQUEST_CODE_MEDIA.
        Intent pickIntent = new Intent();
        pickIntent.setType("*/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gives no URI for a photo, so it is told where to write it.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, ContentBitmapFactory.captureUri(this))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The chooser title is a fixed English string rather than a resource.
        String pickTitle = "Take or select a photo or video";
        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent, takeVideoIntent });

        startActivityForResult(chooserIntent, REQUEST_CODE_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Media results go to confirm in external mode, place results go to the location listener,
        // and share results decide how the activity finishes.
        if (requestCode == REQUEST_CODE_MEDIA){
            if (resultCode == RESULT_OK){
                NomLog.d("PostActivity", "onActivityResult: " + resultCode + " - " + (data != null ? data.getData() + " - " + data.getType() : "no data"));

                // A photo from the camera comes back without a URI, in the file it was given.
                Uri uri = data != null && data.getData() != null ? data.getData() : ContentBitmapFactory.captureUri(this);
                // A cancelled or empty result is only logged, and the current screen stays as it
                // was.
                if (uri == null ) {
                    NomLog.d("PostActivity", "onActivityResult: FAILED" );
                }
                else {
                    // The MIME type comes from the content resolver; if it is null, the media is
                    // treated as an image.
                    String mimeType = getContentResolver().getType(uri);
                    mCurrentFilename = null;
                    mCurrentMediaUri = uri;
                    mCurrentUriMimeType = mimeType;
                    NomLog.d("PostActivity", "Pick Media: " + mCurrentUriMimeType + " - " + mCurrentMediaUri);
                    // External mode is set before configureView, so the confirm buttons get the
                    // picked-media labels.
                    setCaptureMode(CaptureMode.external);
                    configureView(ViewState.confirm);
                }
            } else {
                NomLog.d("PostActivity", "onActivityResult: CANCELLED" );
            }
        }
        else if (requestCode == REQUEST_CODE_LOCATION) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                LatLng position = place.getLatLng();
                if (position != null) {
                    String cityName = LocationName.buildName(this, place);
                    NomLog.d("PostActivity", "Place: " + place.getId() + " - " + cityName);

                    // Builds a location from the place's coordinates, a readable name and the
                    // place id, marked as coming from Google.
                    Location lookUp = new Location(position.latitude, position.longitude, null, cityName, Location.LocationService.google, place.getId());

                    // The place is passed to the fragment's listener; mLocation changes only when
                    // the fragment reports it through onLocationSelected.
                    if (mOnLocationSearchListener != null) {
                        mOnLocationSearchListener.onLocationSelected(lookUp);
                    }
                }
            }
        }
        else if (requestCode == REQUEST_SHARE) {
            // Post again clears the posting guard and returns to capture, keeping the channel so
            // another post can be made.
            if (resultCode == ShareActivity.RESULT_POST_AGAIN) {
                showMessage(R.string.post_again);
                mPosting = false;
                restartPreview();
            }
            else if (resultCode == ShareActivity.RESULT_POST_VIEW || resultCode == RESULT_OK) {
                // View and plain OK finish with viewPost true; any other result finishes without
                // it.
                finishPostWithResult(true);
            }
            else {
                finishPostWithResult(false);
            }
        }
    }

    // Methods for uploading to server

    protected void createMediaFromLocalUri(Uri fileUri, String mimeType) {
        // The previous media is cleared and progress restarts at zero. A MIME type containing
        // "video" uses the video upload and anything else, null included, the image upload, both
        // reported through OnMediaCreateListener.
        if (fileUri != null) {
            NomLog.d("PostActivity", "createMediaFromLocalUri: " + fileUri + " - " + mimeType);
            mPostMedia = null;
            mUploadViewModel = new MediaUploadViewModel();
            mUploadProgress.setMax(100);
            mUploadProgress.setProgress(0);
            mUploadProgress.setVisibility(View.VISIBLE);

            if (mimeType != null && mimeType.contains("video")) {
                mUploadViewModel.addVideo(this, fileUri, mimeType, new PostActivity.OnMediaCreateListener(this));
            }
            else {
                mUploadViewModel.addImage(this, fileUri, mimeType, new PostActivity.OnMediaCreateListener(this));
            }
        }
    }

    protected void createMediaFailed(@StringRes int strId) {
        // Clears the media and upload so Post is disabled and the bar hidden; the listener
        // callbacks that call this then offer the retry dialog.
        mPostMedia = null;
        mUploadViewModel = null;
        updatePostButton();
        mUploadProgress.setVisibility(View.GONE);
        showMessage(strId);
    }

    protected void createMediaCompleted(int mediaId) {
        // Storing the id lets updatePostButton enable Post once a channel is also present.
        mPostMedia = new MediaViewModel(mediaId);
        updatePostButton();
        mUploadProgress.setVisibility(View.GONE);
    }

    protected void retryMediaUpload() {
        // Retry calls onDoUse again, which works because the failure path leaves mCurrentMediaUri
        // set; choosing cancel or dismissing the dialog returns to capture.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.post_retry_title);
        builder.setMessage(R.string.post_retry_message);
        builder.setPositiveButton(R.string.post_retry_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NomLog.d("PostActivity", "Retrying upload.");
                onDoUse(null);
            }
        });
        builder.setNegativeButton(R.string.post_retry_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NomLog.d("PostActivity", "Cancel Retrying upload.");
                restartPreview();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NomLog.d("PostActivity", "Implicit cancel retrying upload.");
                restartPreview();
            }
        });
        dialog.show();
    }

    protected void setPostChannel(int channelId) {
        // The change listener is registered before loadFromServer so the first load reaches it; it
        // refreshes the post button and then starts watching active story changes.
        mPostChannel = new ChannelViewModel(channelId);
        mPostChannel.onFirstLoad(this, new NomViewModel.OnUiChangeListener(this) {
            @Override
            public void onUiChange() {
                updatePostButton();
                if (mPostChannel != null) {
                    // Listen for active story changes if that changes
                    ChannelViewModel.ActiveChannelViewModel activeChannel = mPostChannel.getActive();
                    activeChannel.onStoryChange(PostActivity.this, new NomViewModel.OnUiChangeListener(PostActivity.this) {
                        @Override
                        public void onUiChange() {
                            onActiveStoryChanged();
                        }
                    });
                }
            }
        });
        mPostChannel.loadFromServer();
    }

    protected void onActiveStoryChanged() {
        // Watches title changes of the story that is active now. If its title differs from the one
        // seen here, for example "Beach" becoming "Beach 2", a toast is shown and the field shows
        // the new title.
        if (mPostChannel != null) {
            StoryViewModel activeStory = mPostChannel.getActiveStory();
            if (activeStory != null) {
                final String originalTitle = activeStory.getTitle();
                activeStory.onTitleChange(this, new NomViewModel.OnUiChangeListener(this) {
                    @Override
                    public void onUiChange() {
                        String newTitle = activeStory.getTitle();
                        if (originalTitle == null || !originalTitle.equals(newTitle)) {
                            showMessage(R.string.post_story_changed);
                            mEditStoryTitleView.setText(newTitle);
                        }
                    }
                });
            }
        }
    }

    protected void createDefaultChannel() {
        // Uses the user's default channel if there is one, and otherwise asks the server to create
        // it.
        final CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            ChannelViewModel postChannel = currentUser.getDefaultChannel();
            if (postChannel == null) {
                // Could not find default channel.  Try creating channel.
                currentUser.createDefaultChannel(new CurrentUserViewModel.OnUiCreateChannelListener(this) {
                    @Override
                    public void onUiCreateChannel(ChannelViewModel channel) {
                        setPostChannel(channel.getId());
                    }

                    @Override
                    public void onUiCreateChannelFailed() {
                        // Check again in case the channel was created elsewhere
                        ChannelViewModel postChannel = currentUser.getDefaultChannel();
                        // A failed creation checks again in case the channel exists by now; if it
                        // still does not, the activity cancels and finishes.
                        if (postChannel == null) {
                            // Could not create default channel
                            showMessage(R.string.session_default_channel_required);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                        else {
                            setPostChannel(postChannel.getId());
                        }
                    }
                });
            }
            else {
                setPostChannel(postChannel.getId());
            }
        }
        else {
            // Without a logged-in user nothing can be posted, so the activity cancels and
            // finishes.
            showMessage(R.string.session_logged_in_user_required);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCommentSelected(
            CommentViewModel comment,
            OnBackPressedListener onBackPressedListener) {
        // Selecting a comment only logs it here.
        NomLog.d("CommentListFragment", "Comment Selected: " + comment.getId() + " - " + comment.getComment());
    }

    /**
     * Both callbacks are accepted without any action.
     */
    @Override
    public void onCommentSendNeedSignedIn(boolean isLive) {
    }

    @Override
    public void onCommentPickMedia(MediaProvider.OnMediaRequestListener listener) {
    }

    @Override
    public void onCommentClickedHeart(CommentViewModel comment) {
        // Toggles the heart: removes it if the logged-in user has already hearted the comment, and
        // adds it otherwise.
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            if (comment.hasHearted(getNomApplication().getLoggedInUser(), null)) {
                NomLog.d("CommentListFragment", "Remove heart: " + comment.getId() + " - " + comment.getComment());
                comment.removeHeart(null);
            } else {
                NomLog.d("CommentListFragment", "Add heart: " + comment.getId() + " - " + comment.getComment());
                comment.addHeart(null);
            }
        }
    }

    @Override
    public void onEmoteLove(PostcardViewModel postcard) {
        // Sends a love emote on the postcard only when a user is logged in.
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            NomLog.d("CommentListFragment", "Emote heart: " + postcard.getId() + " - " + postcard.getTitle());
            postcard.emoteLove(null);
        }
    }

    /**
     * Reports progress and the outcome of a full media upload; each failure callback clears state
     * through createMediaFailed and then offers the retry dialog.
     */
    class OnMediaCreateListener extends MediaUploadViewModel.OnUiCreateListener {
        protected OnMediaCreateListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onUiFileNotFound() {
            createMediaFailed(R.string.post_failed_file_not_found);
            retryMediaUpload();
        }

        @Override
        public void onUiAdded(int mediaId, NomMediaType nomMediaType) {
            // Adding only logs; the media id is taken on completion.
            NomLog.d("PostActivity", "Media onUiAdded: " + mediaId);
        }

        @Override
        public void onUiAddFailed() {
            createMediaFailed(R.string.post_failed_add_media);
            retryMediaUpload();
        }

        @Override
        public void onUiUploadProgress(int mediaId, long uploaded, long expected) {
            NomLog.d("PostActivity", "Media onUiUploadProgress: " + mediaId + " - " + uploaded + " / " + expected);
            // The byte count is multiplied by 100 as a long before the division, for example
            // 2,500,000 of 10,000,000 gives 25. With an unknown size, 15,000,000 bytes would give
            // 150, which ProgressBar clamps to its max of 100.
            if (expected > 0) {
                mUploadProgress.setProgress((int)(uploaded * 100 / expected));
            }
            else {
                // Assume 10 MB when the expected size is unknown
                mUploadProgress.setProgress((int)(uploaded * 100 / 10000000));
            }
        }

        @Override
        public void onUiUploaded(int mediaId, long totalBytesUploaded) {
            NomLog.d("PostActivity", "Media onUiUploaded: " + mediaId + " - " + totalBytesUploaded);
            mUploadProgress.setProgress(100);
        }

        @Override
        public void onUiUploadFailed(int mediaId) {
            createMediaFailed(R.string.post_failed_upload);
            retryMediaUpload();
        }

        @Override
        public void onUiCompleteFailed(int mediaId) {
            createMediaFailed(R.string.post_failed_complete);
            retryMediaUpload();
        }

        @Override
        public void onUiCompleted(int mediaId, NomMediaType nomMediaType) {
            NomLog.d("PostActivity", "Media onUiCompleted: " + mediaId);
            // Completion stores the media id, which enables posting.
            createMediaCompleted(mediaId);
        }

        @Override
        public void onUiThumbnailAvailable(int mediaId) {
            NomLog.d("PostActivity", "Media onUiThumbnailAvailable: " + mediaId);
        }

        @Override
        public void onUiThumbnailCreateFailed(int mediaId) {
            NomLog.d("PostActivity", "Media onUiThumbnailCreateFailed: " + mediaId);
        }
    }

    /**
     * Thumbnail completion only refreshes the existing media.
     */
    class OnThumbnailCreateListener extends MediaUploadViewModel.OnUiCreateAdapter {
        /**
         * Handles the live thumbnail upload; failure drops the media without offering a retry.
         */
        protected OnThumbnailCreateListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onUiUploadProgress(int mediaId, long uploaded, long expected) {
            NomLog.d("PostActivity", "Thumbnail onUiUploadProgress: " + mediaId + " - " + uploaded + " / " + expected);
            // Same percentage arithmetic as the media listener, including the 10,000,000 byte
            // fallback.
            if (expected > 0) {
                mUploadProgress.setProgress((int)(uploaded * 100 / expected));
            }
            else {
                // Assume 10 MB when the expected size is unknown
                mUploadProgress.setProgress((int)(uploaded * 100 / 10000000));
            }
        }

        @Override
        public void onUiUploaded(int mediaId, long totalBytesUploaded) {
            NomLog.d("PostActivity", "Thumbnail onUiUploaded: " + mediaId + " - " + totalBytesUploaded);
            mUploadProgress.setProgress(100);
        }

        @Override
        public void onUiCreateFailed() {
            // Clearing the media disables Post, so the live post cannot go ahead until capture is
            // tried again.
            mPostMedia = null;
            mUploadViewModel = null;
            updatePostButton();
            mUploadProgress.setVisibility(View.GONE);
            showMessage(R.string.post_failed);
        }

        @Override
        public void onUiCompleted(int mediaId, NomMediaType nomMediaType) {
            // Back from the live details lets the media go while its thumbnail uploads.
            if (mPostMedia != null) {
                mPostMedia.updateData();
            }
            updatePostButton();
            mUploadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Receives CameraAdapter events and moves the screen on from them.
     */
    class CameraListener implements CameraAdapter.CameraListener {
        @Override
        public void onInit() {
            NomLog.d("PostActivity", "onInit ");
        }

        @Override
        public void onCameraOpened() {
            // When the camera reopens during a live stream, the stream is restarted at once.
            mCameraOpened = true;

            // In every other state, opening the camera only updates the flag.
            if (mCurrentState == ViewState.liveStreaming) {
                PostActivity.this.startStreaming();
            }
        }

        @Override
        public void onCameraClosed() {
            mCameraOpened = false;
        }

        @Override
        public void onPreviewBegin() {
        }

        @Override
        public void onPreviewEnd() {

        }

        @Override
        public void onCameraError() {
            // Release the camera and retry after a delay
            mCameraOpened = false;
            // A new adapter is built when the retry runs, because waitForCamera finds the field
            // null; the retry is posted on the selection preview view after 1000 ms.
            mCameraAdapter.release();
            mCameraAdapter = null;
            int waitMillis = 1000;
            mSelectionPreviewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForCamera();
                }
            }, waitMillis);
        }

        @Override
        public void onCapturePhotoBegin(String filename) {
        }

        @Override
        public void onCapturePhotoEnd(String filename) {
        }

        @Override
        public void onCapturePhotoSaved(String filename, String mimeType) {
            // The saved file becomes a file URI with the MIME type from the adapter, and the
            // confirm screen shows it.
            mCurrentFilename = filename;
            mCurrentMediaUri = Uri.fromFile(new File(filename));
            mCurrentUriMimeType = mimeType;

            configureView(ViewState.confirm);
        }

        @Override
        public void onCapturePhotoFailed(String filename) {
            // A failed photo or video capture drops any selection and returns to capture.
            restartPreview();
        }

        @Override
        public void onCaptureVideoBegin(String filename) {
        }

        @Override
        public void onCaptureVideoEnd(String filename) {
        }

        @Override
        public void onCaptureVideoSaved(String filename, String mimeType) {
            mCurrentFilename = filename;
            mCurrentMediaUri = Uri.fromFile(new File(filename));
            mCurrentUriMimeType = mimeType;
            configureView(ViewState.confirm);
        }

        @Override
        public void onCaptureVideoFailed(String filename) {
            restartPreview();
        }

        /**
         * Live capture events need no handling here; streaming starts and stops through
         * startStreaming and stopStreaming.
         */
        @Override
        public void onCaptureLiveBegin(String rtmpUrl) {
        }

        @Override
        public void onCaptureLiveEnd(String rtmpUrl) {
        }

        @Override
        public void onCaptureLiveSaved(String rtmpUrl, String mimeType) {
        }

        @Override
        public void onCaptureLiveFailed(String rtmpUrl) {
        }
    }
}
