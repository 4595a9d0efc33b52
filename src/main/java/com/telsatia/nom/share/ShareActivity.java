/*
 * Shows a share screen for one postcard and returns a result code to the activity that launched
 * it. onCreate reads the intent extras, builds the postcard view model and sets up the views. When
 * the model reports a change, configurePostcard fills in the user and media images. Each share
 * button goes through onShare to a method that asks the postcard for a link tagged with a channel
 * name. The matching overload then passes that link to the Facebook share dialog, a tweet
 * composer, an SMS app, the clipboard or the system chooser, and mSingleShare decides whether a
 * finished share closes the screen.
 */
package com.telsatia.nom.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.telsatia.nom.NomApplication;
import com.telsatia.nom.R;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.UserViewModel;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class ShareActivity extends AppCompatActivity {

    /**
     * Log tag used by every NomLog call in this activity.
     */
    private static final String TAG = "ShareActivity";

    /**
     * Intent extra keys read in onCreate. A missing POSTCARD_ID defaults to 0, which leaves
     * mPostcard null, so onResume closes the activity.
     */
    public static final String POSTCARD_ID = "postcard_id";
    public static final String NEW_POST = "new_post";
    public static final String VIEW_SOURCE = "view_source";

    /**
     * Result codes sent back by the new-post buttons. Their values, 1 and 2, differ from RESULT_OK
     * (-1) and RESULT_CANCELED (0), which the other exits use.
     */
    public static final int RESULT_POST_AGAIN = 1;
    public static final int RESULT_POST_VIEW = 2;

    /**
     * The Twitter, message and share values are also used as request codes for
     * startActivityForResult, although onActivityResult ignores the request code.
     */
    public static final int SHARE_TYPE_NONE = 0;
    public static final int SHARE_TYPE_FACEBOOK = 1;
    public static final int SHARE_TYPE_TWITTER = 2;
    public static final int SHARE_TYPE_MESSAGE = 3;
    public static final int SHARE_TYPE_COPY = 4;
    public static final int SHARE_TYPE_SHARE = 5;

    /**
     * Set from the NEW_POST extra. mSingleShare is always its inverse.
     */
    private boolean mNewPost;
    private boolean mSingleShare;

    private View mNewPostView;
    private View mShareTitleView;
    private TextView mTitleView;
    private NetworkImageView mUserView;
    private NetworkImageView mPostView;

    private View mFacebookView;
    private View mTwitterView;
    private View mMessageView;
    private View mCopyLinkView;
    private View mMoreShareView;

    private View mCancelView;

    /**
     * Shared by every ShareDialog this activity registers. onActivityResult forwards to it so that
     * the Facebook callbacks can run.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Stays null when the id is 0.
     */
    private int mPostcardId;
    private PostcardViewModel mPostcard;

    /**
     * Passed to every getShareableLink call together with the channel name.
     */
    private PostcardViewModel.ViewSource mViewSource;

    /**
     * The cast throws ClassCastException if the application context is not a NomApplication.
     */
    private NomApplication getNomApplication() {
        NomApplication app = (NomApplication)getApplicationContext();
        return app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Intent intent = getIntent();
        mPostcardId = intent.getIntExtra(POSTCARD_ID, 0);

        mNewPost = intent.getBooleanExtra(NEW_POST, false);
        String viewSourceString = intent.getStringExtra(VIEW_SOURCE);
        mViewSource = PostcardViewModel.ViewSource.fromString(viewSourceString);

        if (mPostcardId != 0) {
            mPostcard = new PostcardViewModel(mPostcardId);
        }

        // Created before any share can start, because onActivityResult forwards to it without a
        // null check.
        mFacebookCallbackManager = CallbackManager.Factory.create();

        mNewPostView = findViewById(R.id.viewNewPost);
        mShareTitleView = findViewById(R.id.viewShareTitle);
        mTitleView = (TextView)findViewById(R.id.textShareTitle);

        mCancelView = findViewById(R.id.viewCancel);

        // New post: the new-post panel is shown, Cancel is hidden, and completed shares leave the
        // screen open. Otherwise Cancel is shown, and the first completed share or copy closes the
        // screen.
        if (mNewPost) {
            mNewPostView.setVisibility(View.VISIBLE);
            mShareTitleView.setVisibility(View.VISIBLE);

            mTitleView.setText(R.string.share_post_heart);

            mCancelView.setVisibility(View.GONE);

            mSingleShare = false;

        } else {
            mNewPostView.setVisibility(View.GONE);
            mShareTitleView.setVisibility(View.VISIBLE);

            mTitleView.setText(R.string.share_post_heart);

            mCancelView.setVisibility(View.VISIBLE);

            mSingleShare = true;
        }

        mUserView = (NetworkImageView)findViewById(R.id.imageUser);
        // Clips each image to its view's outline, so the shape comes from the layout's background.
        mUserView.setClipToOutline(true);
        mUserView.setDefaultImageResId(R.drawable.profile_photo_empty);

        mPostView = (NetworkImageView)findViewById(R.id.imagePost);
        mPostView.setClipToOutline(true);
        mPostView.setDefaultImageResId(R.drawable.media_placeholder);

        mFacebookView = findViewById(R.id.imageFacebookShare);
        mTwitterView = findViewById(R.id.imageTwitterShare);
        mMessageView = findViewById(R.id.imageMessageShare);
        mCopyLinkView = findViewById(R.id.imageCopyLinkShare);
        mMoreShareView = findViewById(R.id.imageMoreShare);

        if (mPostcard != null) {
            // configurePostcard checks isLoaded itself, so a call made before the data arrives
            // leaves the views unchanged.
            mPostcard.onFirstLoad(this, new NomViewModel.OnUiChangeListener(this) {
                @Override
                public void onUiChange() {
                    configurePostcard();
                }
            });
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Nothing to share without a postcard
        if (mPostcard == null) {
            // mPostcard is only assigned in onCreate, so this exit fires on the first resume after
            // a launch that had no usable id.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mPostcard != null) {
            // Releases the change handlers the view model holds while the activity is not visible.
            mPostcard.resetAllChangeHandlers();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook dialog's callback would never be called.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Single share: always return once the share finishes.
        if (mSingleShare) {
            // Any result other than RESULT_CANCELED, such as RESULT_OK or a custom code from the
            // share target, is reported as RESULT_OK. In new-post mode results are ignored and the
            // screen stays open.
            setResult(resultCode == Activity.RESULT_CANCELED ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Runs from the model listener and does nothing until the postcard is loaded. If the user or
     * media is missing, the URL is null, and NetworkImageView shows the default image set in
     * onCreate.
     */
    protected void configurePostcard() {

        if (mPostcard != null && mPostcard.isLoaded()) {

            // Configure User
            {
                String profilePicUrl = null;
                UserViewModel user = mPostcard.getUser();
                if (user != null) {
                    profilePicUrl = user.getProfileLargePicUrl(this);
                }
                mUserView.setImageUrl(profilePicUrl, NomApi.getImageLoader());
            }

            // Configure Post
            {
                String mediaUrl = null;
                MediaViewModel postMedia = mPostcard.getMedia();
                if (postMedia != null){
                    mediaUrl = postMedia.getDeviceThumbnailUrl(this);
                }
                mPostView.setImageUrl(mediaUrl, NomApi.getImageLoader());
            }

        }
    }

    // MARK: onClick

    public void onPostAgain(View v) {

        NomLog.d(TAG, "onPostAgain");

        // Only reports the choice to the caller; the caller decides what happens next.
        setResult(RESULT_POST_AGAIN);
        finish();
    }

    public void onPostView(View v) {

        NomLog.d(TAG, "onPostView");

        setResult(RESULT_POST_VIEW);
        finish();
    }

    /**
     * Picks the action by comparing the clicked view with the fields found in onCreate. Any other
     * view only logs a message.
     */
    public void onShare(View v) {

        if (v == mFacebookView) {
            shareFacebook();
        }
        else if (v == mTwitterView) {
            shareTwitter();
        }
        else if (v == mMessageView) {
            sendMessage();
        }
        else if (v == mCopyLinkView) {
            copyLink();
        }
        else if (v == mMoreShareView) {
            shareLink();
        } else {
            NomLog.d(TAG, "onShare: Unknown share type.");
        }

    }

    public void onCancel(View v) {

        NomLog.d(TAG, "onCancel");

        setResult(RESULT_CANCELED);
        finish();
    }

    // MARK: Share

    String getThumbnailUrl(PostcardViewModel postcard){
        // Null when the postcard has no media. The share overloads receive this value as
        // thumbnailUrl.
        String thumbnailUrl = null;
        MediaViewModel media = postcard.getMedia();
        if (media != null){
            thumbnailUrl = media.getDeviceThumbnailUrl(this);
        }
        return thumbnailUrl;
    }

    /**
     * Requests a link tagged "facebook". The listener gets back the postcard, URL and title, and
     * the dialog opens from there. With no postcard, nothing happens.
     */
    void shareFacebook() {

        if (mPostcard != null) {
            mPostcard.getShareableLink(this, mViewSource, "facebook", new PostcardViewModel.OnUiShareableLinkListener(this) {
                @Override
                public void onUiShareableLink(PostcardViewModel postcard, String url, String title) {
                    shareFacebook(url, title, getThumbnailUrl(postcard));
                }
            });
        }
    }

    /**
     * A null thumbnail leaves the image URL unset on the content. AUTOMATIC mode lets the SDK
     * choose the dialog form. The callbacks only log; closing a single share depends on
     * onActivityResult.
     */
    void shareFacebook(String url, String title, String thumbnailUrl) {
        Uri shareUrl = Uri.parse(url);
        Uri imageUrl = null;
        if (thumbnailUrl != null){
            imageUrl = Uri.parse(thumbnailUrl);
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(shareUrl)
                .setContentTitle(title)
                .setImageUrl(imageUrl)
                .build();

        final ShareDialog shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(mFacebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                NomLog.d(TAG, "shareFacebook success: " + result.toString());
            }

            @Override
            public void onCancel() {
                NomLog.d(TAG, "shareFacebook canceled");
            }

            @Override
            public void onError(FacebookException error) {
                NomLog.d(TAG, "shareFacebook error: " + error.toString());
            }
        });

        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    void shareTwitter() {

        if (mPostcard != null) {
            // Same flow as shareFacebook, with the link tagged "twitter".
            mPostcard.getShareableLink(this, mViewSource, "twitter", new PostcardViewModel.OnUiShareableLinkListener(this) {
                @Override
                public void onUiShareableLink(PostcardViewModel postcard, String url, String title) {
                    shareTwitter(url, title, getThumbnailUrl(postcard));
                }
            });
        }
    }

    void shareTwitter(String url, String title, String thumbnailUrl) {

        try {

                // If the link cannot be parsed as a URL, MalformedURLException skips straight to
                // the catch and no composer starts.
                URL shareURL = new URL(url);
                TweetComposer.Builder builder = new TweetComposer.Builder(this)
                        .text(title)
                        .url(shareURL);

                Intent intent = builder.createIntent();
                // The composer's result arrives in onActivityResult, which handles the
                // single-share close.
                startActivityForResult(intent, SHARE_TYPE_TWITTER);

        } catch (MalformedURLException e) {

        }
    }

    void sendMessage() {

        if (mPostcard != null) {
            // Same flow as shareFacebook, with the link tagged "message".
            mPostcard.getShareableLink(this, mViewSource, "message", new PostcardViewModel.OnUiShareableLinkListener(this) {
                @Override
                public void onUiShareableLink(PostcardViewModel postcard, String url, String title) {
                    sendMessage(url, title, getThumbnailUrl(postcard));
                }
            });
        }
    }

    void sendMessage(String url, String title, String thumbnailUrl) {

        // An sms: URI with no number opens a messaging app with no recipient filled in. For
        // example, title "Hi" and url "u" give the body "Hi\nu".
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", title + "\n" + url);
        startActivityForResult(sendIntent, SHARE_TYPE_MESSAGE);
    }

    void copyLink() {

        if (mPostcard != null) {
            // Same flow as shareFacebook, with the link tagged "link".
            mPostcard.getShareableLink(this, mViewSource, "link", new PostcardViewModel.OnUiShareableLinkListener(this) {
                @Override
                public void onUiShareableLink(PostcardViewModel postcard, String url, String title) {
                    copyLink(url, title, getThumbnailUrl(postcard));
                }
            });
        }
    }

    void copyLink(String url, String title, String thumbnailUrl) {

        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // The title becomes the clip's label and the url its text.
        ClipData clip = ClipData.newPlainText(title, url);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.share_copied_link, Toast.LENGTH_SHORT).show();

        // Copying the link counts as a completed share.
        if (mSingleShare) {
            // No other activity is started here, so this method ends a single share itself with
            // RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    void shareLink() {

        if (mPostcard != null) {
            // Same flow as shareFacebook, with the link tagged "share".
            mPostcard.getShareableLink(this, mViewSource, "share", new PostcardViewModel.OnUiShareableLinkListener(this) {
                @Override
                public void onUiShareableLink(PostcardViewModel postcard, String url, String title) {
                    shareLink(url, title, getThumbnailUrl(postcard));
                }
            });
        }
    }

    void shareLink(String url, String title, String thumbnailUrl) {

        try {

            // Only the url is sent as EXTRA_TEXT; the title is not included. The chooser's heading
            // comes from R.string.share_post.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            String sharePost = getString(R.string.share_post);
            startActivityForResult(Intent.createChooser(shareIntent, sharePost), SHARE_TYPE_SHARE);

        } catch (Exception e) {
            // Any exception from building or starting the chooser is printed, and the screen stays
            // open.
            e.printStackTrace();
        }

    }

}
