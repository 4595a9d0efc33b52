/*
 * Shows a sign-up prompt whose two texts and icon depend on which action a signed-out user tried.
 * The type is stored in the arguments by newInstance() and read back in onCreate(). onCreateView()
 * then maps it to string and drawable resources.
 */
package com.telsatia.nom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class BrowseSignupFragment extends Fragment {
    /**
     * Bundle key for the prompt type. Callers that build arguments without newInstance() must use
     * this exact constant.
     */
    public static final String ARG_SIGNUP_TYPE = "signup_typpe";
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_POSTCARD_HEART = 1;
    public static final int TYPE_POSTCARD_SUBSCRIBE = 2;
    public static final int TYPE_POSTCARD_COMMENT = 3;
    public static final int TYPE_COMMENT_HEART = 4;
    public static final int TYPE_LIVE_COMMENT = 5;
    public static final int TYPE_LIVE_EMOTE = 6;
    public static final int TYPE_CREATE_POST = 7;
    /**
     * One of the TYPE_ constants. onCreateView() shows any other value as TYPE_DEFAULT.
     */
    private int signupType;
    public BrowseSignupFragment() {}
    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment BrowseSignupFragment.
     */
    public static BrowseSignupFragment newInstance(int type) {
        BrowseSignupFragment fragment = new BrowseSignupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SIGNUP_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            // A missing key also gives TYPE_DEFAULT, the same as having no arguments at all.
            signupType = args.getInt(ARG_SIGNUP_TYPE, TYPE_DEFAULT);
        } else {
            signupType = TYPE_DEFAULT;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_browse_signup, container, false);
        int signinTitleId;
        int createTitleId;
        int iconResId;
        // Every case sets all three resource ids. Each type gets its own sign-in and create texts,
        // while some icons are shared.
        switch (signupType) {
            case TYPE_POSTCARD_HEART:
                signinTitleId = R.string.browse_heart_post_signin;
                createTitleId = R.string.browse_heart_post_create;
                // The heart icon is shared with TYPE_COMMENT_HEART, so only the texts tell a post
                // heart from a comment heart.
                iconResId = R.drawable.icon_dialog_unreg_heart;
                break;
            case TYPE_POSTCARD_SUBSCRIBE:
                signinTitleId = R.string.browse_subscribe_signin;
                createTitleId = R.string.browse_subscribe_create;
                iconResId = R.drawable.icon_dialog_unreg_follow;
                break;

            case TYPE_POSTCARD_COMMENT:
                signinTitleId = R.string.browse_comment_signin;
                createTitleId = R.string.browse_comment_create;
                // The comment icon is shared with TYPE_LIVE_COMMENT.
                iconResId = R.drawable.icon_dialog_unreg_comment;
                break;

            case TYPE_COMMENT_HEART:
                signinTitleId = R.string.browse_heart_comment_signin;
                createTitleId = R.string.browse_heart_comment_create;
                iconResId = R.drawable.icon_dialog_unreg_heart;
                break;

            case TYPE_LIVE_COMMENT:
                signinTitleId = R.string.browse_live_comment_signin;
                createTitleId = R.string.browse_live_comment_create;
                iconResId = R.drawable.icon_dialog_unreg_comment;
                break;

            case TYPE_LIVE_EMOTE:
                signinTitleId = R.string.browse_live_emote_signin;
                createTitleId = R.string.browse_live_emote_create;
                iconResId = R.drawable.icon_dialog_unreg_emote;
                break;

            case TYPE_CREATE_POST:
                signinTitleId = R.string.browse_post_signin;
                createTitleId = R.string.browse_post_create;
                // Creating a post shows the camera helper image instead of a dialog icon.
                iconResId = R.drawable.helper_image_turn_on_camera;
                break;

            case TYPE_DEFAULT:
            // Unknown values land here together with TYPE_DEFAULT, so an out-of-range type still
            // gives a complete view.
            default:
                signinTitleId = R.string.browse_default_signin;
                createTitleId = R.string.browse_default_create;
                iconResId = R.drawable.icon_profile_photo_empty;
                break;
        }
        TextView signInText = (TextView)view.findViewById(R.id.textBrowseSignin);
        TextView createText = (TextView)view.findViewById(R.id.textBrowseCreate);
        ImageView iconImg = (ImageView)view.findViewById(R.id.imageBrowseIcon);
        // The int overloads are used, so these are resource ids resolved to text and images, not
        // literal strings.
        signInText.setText(signinTitleId);
        createText.setText(createTitleId);
        iconImg.setImageResource(iconResId);

        return view;
    }
}
