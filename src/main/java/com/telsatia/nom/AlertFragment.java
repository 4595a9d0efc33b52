/*
 * Shows a message card whose background marks whether it came from the host, with either a media
 * thumbnail or a looping frame animation. Arguments from newInstance() are read in onCreate(), and
 * setAlert() replaces them later. Both paths end in updateAlertView(), which first tears down the
 * running timer and media listeners through stopAlert(). A positive media id gives a
 * MediaViewModel that supplies the thumbnail URL. Otherwise a Timer thread posts a frame step to
 * the ImageSwitcher's UI thread every 33 ms until onDetach() stops it.
 */
package com.telsatia.nom;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;

import java.util.Timer;
import java.util.TimerTask;

public class AlertFragment extends Fragment {
	private static final String ARG_HOST = "host";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_MEDIA_ID = "media_id";

	private boolean isHost;
	private String message;
	private int mediaId;
	private MediaViewModel media;

	private View mView;

	private ImageSwitcher mImageSwitcher;
	private Timer mImageSwitcherTimer;
	private TextView mMessage;
	private View mMediaView;
	private NetworkImageView mImageView;
	/**
	 * Index of the frame on screen. A value of -1 means the animation is stopped, and the posted
	 * runnable then does nothing.
	 */
	private int mActivityImageIndex = 0;
	private Runnable mUpdateImageRunnable;
	/**
	 * 48 frames shown in order. At one step per 33 ms a full loop takes about 1.6 s.
	 */
	private static int[] activityImages = {
			R.drawable.realtime_activity_000,
			R.drawable.realtime_activity_001,
			R.drawable.realtime_activity_002,
			R.drawable.realtime_activity_003,
			R.drawable.realtime_activity_004,
			R.drawable.realtime_activity_005,
			R.drawable.realtime_activity_006,
			R.drawable.realtime_activity_007,
			R.drawable.realtime_activity_008,
			R.drawable.realtime_activity_009,
			R.drawable.realtime_activity_010,
			R.drawable.realtime_activity_011,
			R.drawable.realtime_activity_012,
			R.drawable.realtime_activity_013,
			R.drawable.realtime_activity_014,
			R.drawable.realtime_activity_015,
			R.drawable.realtime_activity_016,
			R.drawable.realtime_activity_017,
			R.drawable.realtime_activity_018,
			R.drawable.realtime_activity_019,
			R.drawable.realtime_activity_020,
			R.drawable.realtime_activity_021,
			R.drawable.realtime_activity_022,
			R.drawable.realtime_activity_023,
			R.drawable.realtime_activity_024,
			R.drawable.realtime_activity_025,
			R.drawable.realtime_activity_026,
			R.drawable.realtime_activity_027,
			R.drawable.realtime_activity_028,
			R.drawable.realtime_activity_029,
			R.drawable.realtime_activity_030,
			R.drawable.realtime_activity_031,
			R.drawable.realtime_activity_032,
			R.drawable.realtime_activity_033,
			R.drawable.realtime_activity_034,
			R.drawable.realtime_activity_035,
			R.drawable.realtime_activity_036,
			R.drawable.realtime_activity_037,
			R.drawable.realtime_activity_038,
			R.drawable.realtime_activity_039,
			R.drawable.realtime_activity_040,
			R.drawable.realtime_activity_041,
			R.drawable.realtime_activity_042,
			R.drawable.realtime_activity_043,
			R.drawable.realtime_activity_044,
			R.drawable.realtime_activity_045,
			R.drawable.realtime_activity_046,
			R.drawable.realtime_activity_047
	};

	public AlertFragment() {
	}

	public static AlertFragment newInstance(boolean host, String message, int id) {
		AlertFragment fragment = new AlertFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_HOST, host);
		args.putString(ARG_MESSAGE, message);
		args.putInt(ARG_MEDIA_ID, id);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if (args != null) {
			isHost = args.getBoolean(ARG_HOST);
			message = args.getString(ARG_MESSAGE);
			mediaId = args.getInt(ARG_MEDIA_ID);
		} else {
			isHost = false;
			message = null;
			mediaId = 0;
		}
		// Only a positive id gets a view model. An id of 0, passed in or set when the arguments
		// are missing, selects the animation.
		if (mediaId > 0) {
			media = new MediaViewModel(mediaId);
		} else {
			media = null;
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		stopAlert();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Without a message no view is created. updateAlertView() then returns early because mView
		// stays null.
		if (message == null) {
			return null;
		}
		mView = inflater.inflate(R.layout.fragment_alert, container, false);
		mImageSwitcher = (ImageSwitcher) mView.findViewById(R.id.imageSwitcher);
		mMessage = (TextView) mView.findViewById(R.id.textMessage);
		mMediaView = mView.findViewById(R.id.viewMedia);
		mImageView = (NetworkImageView) mView.findViewById(R.id.imageMedia);
		mImageView.setDefaultImageResId(R.drawable.media_placeholder);
		mImageView.setClipToOutline(true);
		updateAlertView();
		return mView;
	}
	/**
	 * The old view model's change handlers are reset before the model is replaced, so it is
	 * detached before the new one is built.
	 */
	public void setAlert(boolean host, String message, int id) {
		if (media != null) {
			media.resetAllChangeHandlers();
			media = null;
		}
		isHost = host;
		this.message = message;
		this.mediaId = id;
		if (id > 0) {
			media = new MediaViewModel(id);
		} else {
			media = null;
		}
		updateAlertView();
	}
	public void stopAlert() {
		if (media != null) {
			media.resetAllChangeHandlers();
		}
		if (mImageSwitcherTimer != null) {
			mImageSwitcherTimer.cancel();
			mImageSwitcherTimer = null;
			mUpdateImageRunnable = null;
		}
		// A runnable posted before cancel() may still run. This -1 makes it skip the frame change.
		mActivityImageIndex = -1;
	}
	private void updateAlertView() {
		// Stopping first means repeated setAlert() calls leave at most one timer running.
		stopAlert();
		// Before onCreateView() there are no views yet. The stored values are applied when it
		// runs.
		if (mView == null) {
			return;
		}
		mMessage.setText(message);
		if (isHost) {
			mView.setBackgroundResource(R.drawable.alert_host_rounded_rect);
		} else {
			mView.setBackgroundResource(R.drawable.alert_other_rounded_rect);
		}
		if (media != null) {
			// set mImageView to media thumbnail
			mMediaView.setVisibility(View.VISIBLE);
			mImageSwitcher.setVisibility(View.GONE);
			// The thumbnail URL is read inside the listener, once the view model reports its first
			// load.
			media.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
				@Override
				public void onUiChange() {
					String url = media.getDeviceThumbnailUrl(getContext());
					if (url != null) {
						mImageView.setImageUrl(url, NomApi.getImageLoader());
					} else {
						mImageView.setImageUrl("", NomApi.getImageLoader());
					}
				}
			});
		} else {
			// use moving icons from mImageSwitcher
			mMediaView.setVisibility(View.GONE);
			mImageSwitcher.setVisibility(View.VISIBLE);
			mActivityImageIndex = 0;
			mUpdateImageRunnable = new Runnable() {
				@Override
				public void run() {
					if ((mImageSwitcher != null) && (mActivityImageIndex >= 0)) {
						// The index moves before the frame is drawn, so the first tick shows frame
						// 1. From 47 it reaches 48 and wraps to 0.
						mActivityImageIndex++;
						if (mActivityImageIndex >= activityImages.length) {
							mActivityImageIndex = 0;
						}
						mImageSwitcher.setImageResource(activityImages[mActivityImageIndex]);
					}
				}
			};
			mImageSwitcherTimer = new Timer("ImageSwitcherTimer");
			mImageSwitcherTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (mImageSwitcher != null) {
						// Timer tasks run off the UI thread, so the frame change is posted to the
						// view's thread instead of done here.
						mImageSwitcher.post(mUpdateImageRunnable);
					}
				}
			}, 33, 33);
		}
	}
}
