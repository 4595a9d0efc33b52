/*
 * UserViewModel wraps one user's JSON record from the users store and exposes its fields, change
 * subscriptions and lazily built related view models obtained through cacheObject. Asynchronous
 * work (loading a user, following or unfollowing, refreshing details) goes through NomUserApi and
 * reports back through small listener interfaces. Each OnUi listener adapter reposts those
 * callbacks onto an Activity's UI thread, so subclasses only implement the onUi methods. The
 * nested DetailsViewModel treats a user as having details once that user's recent_stories list is
 * in the data store. UserRecentStories and UserRecentPostcards both read that one list.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomRemoteMediaStore;
import com.telsatia.service.NomStore;
import com.telsatia.service.NomStoreFilter;
import com.telsatia.service.NomStoreFilterList;
import com.telsatia.service.NomUserApi;
import com.telsatia.util.NomLog;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserViewModel extends JSONViewModel
		implements NomViewModel.OnDemandLoader
{
	/*
	 * Api 
	 */

	static void loadUser(int userId) {
    	// Both callbacks are null, so the caller is told nothing about the outcome; any effect of
    	// the request happens inside NomUserApi.
    	NomUserApi api = new NomUserApi();
    	api.user(userId, null, null);
	}

	public long getLastAccessedMillis() {
		// Read as a double so any JSON number works, then truncated toward zero, so
		// 1500000000000.7 becomes 1500000000000; a missing key gives 0.
		return Double.valueOf(object.optDouble("time_last_accessed",0)).longValue();
	}

	/*
	 * Loading
	 */
	
	public static interface OnUserLoadedListener {
		public void onUserLoaded(UserViewModel user);
		public void onLoadFailed();
	}

	/**
	 * Callbacks may arrive on a background thread; this adapter hands each one to runOnUiThread so
	 * the abstract onUi methods always run on the Activity's UI thread.
	 */
	public static abstract class OnUiUserLoadedListener 
		extends NomViewModel.OnUiListener implements OnUserLoadedListener
	{
		protected OnUiUserLoadedListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onUserLoaded(final UserViewModel user) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					onUiUserLoaded(user);
				}
			});
		}

		@Override
		public void onLoadFailed() {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					onUiLoadFailed();
				}
			});
		}

		public abstract void onUiLoadFailed();
		public abstract void onUiUserLoaded(UserViewModel user);
	}

	/**
	 * The local users store is checked first; on a hit the listener is called synchronously on the
	 * caller's thread before returning, and only on a miss does a network request go out. The
	 * listener is not null-checked, so it must be non-null.
	 */
	public static void loadUserById(int userId, final OnUserLoadedListener listener) {
		JSONObject userObject = NomDataStore.storeItemById(NomStore.users, userId);
		if (userObject != null) {
			UserViewModel userViewModel = new UserViewModel(userObject);
			listener.onUserLoaded(userViewModel);
			return;
		}
		
		NomUserApi api = new NomUserApi();
		api.user(userId,
			new NomUserApi.UserResponse() {
				@Override
				public void onResponse(boolean success, JSONObject userObject, JSONObject body) {
					// A response that arrives but reports failure is treated the same as a
					// transport error: both end in onLoadFailed.
					if (success) {
						UserViewModel userViewModel = new UserViewModel(userObject);
						listener.onUserLoaded(userViewModel);
					} else {
						listener.onLoadFailed();
					}
				}
			},
			new NomApi.NomErrorResponse() {
				@Override
				public void onErrorResponse(NomApiError error) {
					listener.onLoadFailed();
				}
			});
	}

	/**
	 * Unlike loadUserById there is no store lookup here, so every call makes a network request; a
	 * non-null listener is required.
	 */
	public static void loadUserByUsername(String username, final OnUserLoadedListener listener)
	{
		NomUserApi api = new NomUserApi();
		api.user(username,
			new NomUserApi.UserResponse() {
				@Override
				public void onResponse(boolean success, JSONObject userObject, JSONObject body) {
					if (success) {
						UserViewModel userViewModel = new UserViewModel(userObject);
						listener.onUserLoaded(userViewModel);
					} else {
						listener.onLoadFailed();
					}
				}
			},
			new NomApi.NomErrorResponse() {
				@Override
				public void onErrorResponse(NomApiError error) {
					listener.onLoadFailed();
				}
			});
	}

	/*
	 * Initialization
	 */
	
	public UserViewModel(JSONObject json) {
		super(json, NomStore.users);
	}
	
	/**
	 * If the superclass finds no loaded data for this id, a fetch is started. The fetch has no
	 * callbacks, so the instance stays unloaded until something else updates it.
	 */
	public UserViewModel(int userId) {
		super(userId, NomStore.users);
		if (!isLoaded()) {
			loadFromServer();
		}
	}

	@Override
	public void loadFromServer() {
		loadUser(getId());
	}

	/*
	 * Data
	 */
	
	public String getUsername() {
		return object.optString("username");
	}

	public String getEmail() {
		return object.optString("email");
	}

	public String getName() {
		return object.optString("name");
	}

	public void onNameChange(Object group, NomViewModel.OnChangeListener listener) {
		onKeyChange(group, "name", listener);
	}
	
	public String getDisplayName() {
		return object.optString("display_name");
	}

	public @Nullable String getTitle() {
		// isNull is true both for a missing key and for an explicit JSON null; either way the
		// caller gets a Java null instead of a string.
		return object.isNull("title") ? null : object.optString("title");
	}
	
	public void onTitleChange(Object group, NomViewModel.OnChangeListener listener) {
		onKeyChange(group, "title", listener);
	}
	
	public @Nullable String getDescription() {
		return object.isNull("description") ? null : object.optString("description");
	}
	
	public void onDescriptionChange(Object group, NomViewModel.OnChangeListener listener) {
		onKeyChange(group, "description", listener);
	}
	
	public @Nullable Location getLocation() {
		// The Location is built once and kept under the "location" cache name, and the key
		// "location" is passed as the field it comes from. Creation returns null for a null or
		// absent value, and also when the value is not a JSON object.
		return cacheObject("location", CacheUpdate.Delete, "location", new CachedObjectCreator<Location>() {
			@Override
			public Location create() {
				try {
					return object.isNull("location") ? null : new Location(object.getJSONObject("location"));
				} catch (JSONException e) {
					// "location" holds something other than a JSON object
					return null;
				}
			}
		});
	}
	
	public void onLocationChange(Object group, NomViewModel.OnChangeListener listener) {
		onKeyChange(group, "location", listener);
	}
	
	/**
	 * 50 by 50 is the small avatar size; the large variant below asks for 200 by 200.
	 */
	public String getProfilePicUrl(Context context) {
		return resizedPhotoUrl(context, 50, 50);
	}

	public String getProfileLargePicUrl(Context context) {
		return resizedPhotoUrl(context, 200, 200);
	}
	
	protected String resizedPhotoUrl(Context context, int width, int height) {
		try {
			if (object == null) {
				NomLog.d("UserViewModel", "this.object is null");
			}
			// getBoolean throws JSONException when has_profile_photo is missing or not a boolean,
			// which ends in the null return below; a false flag also gives null without reading
			// photo_url.
			String photoUrl = object.getBoolean("has_profile_photo")
				? NomRemoteMediaStore.getResizedImageUrl(context, object.getString("photo_url"), 
					NomRemoteMediaStore.ImageResizeMode.ZoomFaces, width, height, 
					NomRemoteMediaStore.ImageFormat.derived_from_url)
				: null;
			return photoUrl;
		} catch (MalformedURLException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}
	
	public @Nullable MediaViewModel getProfileMedia()
	{
		return cacheObject("profileMedia", CacheUpdate.Update, "media_id", new CachedObjectCreator<MediaViewModel>() {
			@Override
			public MediaViewModel create() {
				try {
					// Three cases: no media_id gives null; an id with no embedded media object
					// builds a view model from the id alone; an embedded media object builds it
					// from that JSON.
					return object.isNull("media_id") ? null : 
						object.isNull("media") ? new MediaViewModel(object.getInt("media_id")) :
							new MediaViewModel(object.getJSONObject("media"));
				} catch (JSONException e) {
					return null;
				}
			}
		});
	}

	public @Nullable MediaViewModel getBackgroundMedia()
	{
		return cacheObject("backgroundMedia", CacheUpdate.Update, "background_media_id", new CachedObjectCreator<MediaViewModel>() {
			@Override
			public MediaViewModel create() {
				try {
					// Same three-way choice as profile media, using the background_media_id and
					// background_media keys.
					return object.isNull("background_media_id") ? null : 
						object.isNull("background_media") ? new MediaViewModel(object.getInt("background_media_id")) :
							new MediaViewModel(object.getJSONObject("background_media"));
				} catch (JSONException e) {
					return null;
				}
			}
		});
	}

	public String resizedBackgroundPhotoUrl(Context context, int width, int height) {
		// With no background media there is nothing to resize, so the method returns null.
		MediaViewModel media = getBackgroundMedia();
		if (media != null) {
			return media.resizeThumbnailUrl(context, width, height);
		}
		return null;
	}
	
	public @Nullable ChannelViewModel getDefaultChannel()
	{
		return cacheObject("defaultChannel", CacheUpdate.Update, "default_channel_id", new CachedObjectCreator<ChannelViewModel>() {
			@Override
			public ChannelViewModel create() {
				try {
					// Only the id is used here, so the ChannelViewModel is built from the id alone
					// and no embedded channel JSON is read.
					return object.isNull("default_channel_id") ? null : 
						new ChannelViewModel(object.getInt("default_channel_id"));
				} catch (JSONException e) {
					return null;
				}
			}
		});
	}

	public void onDefaultChannelChange(Object group, NomViewModel.OnChangeListener listener) {
		onKeyChange(group, "default_channel_id", listener);
	}
	
	public boolean hasDefaultChannel() {
		// optInt gives 0 for a missing or non-numeric value, so only a positive id counts as a
		// default channel.
		return object.optInt("default_channel_id") > 0;
	}
	
	/*
	 * Details
	 */
	
	public DetailsViewModel getDetails()
	{
		// The details object is cached under "details" against the "id" key. On creation it starts
		// a details request when the recent-stories list is not yet in the store.
		return cacheObject("details", CacheUpdate.Update, "id", new CachedObjectCreator<DetailsViewModel>() {
			@Override
			public DetailsViewModel create() {
				DetailsViewModel viewModel = new DetailsViewModel(getId());
				viewModel.loadIfNotAvailable();
				return viewModel;
			}
		});
	}
	
	/**
	 * Built with a null store, so its data is not this object's own JSON. getId and isLoaded are
	 * overridden to work from the user id and the store lists.
	 */
	public static class DetailsViewModel extends JSONViewModel {
		DetailsViewModel(int userId) { super(userId, null); }
		
		/*
		 * Loading data
		 */
		
		@Override
		public int getId() {
			// emptyId is the user id given to the constructor; the details request and the
			// recent-story lists are keyed by it.
			return emptyId;
		}

		@Override
		public boolean isLoaded() {
			// Loaded state is judged by whether this user's recent_stories list exists in the
			// store, not by this object's own JSON.
			return NomDataStore.storeOrderedListById(NomStoreFilterList.recent_stories, emptyId) != null;
		}
		
		public void loadIfNotAvailable() {
			if (!isLoaded()) {
				// A null listener is passed, so this fetch is fire-and-forget; refreshFromServer
				// checks for null before each callback.
				refreshFromServer(null);
			}
		}

		public static interface OnRefreshListener {
			public void onRefresh(DetailsViewModel details);
			public void onRefreshFailed();
		}

		public static abstract class OnUiRefreshListener 
			extends NomViewModel.OnUiListener implements OnRefreshListener
		{
			protected OnUiRefreshListener(Activity activity) {
				super(activity);
			}
			
			@Override
			public void onRefresh(final DetailsViewModel details) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						onUiRefresh(details);
					}
				});
			}

			@Override
			public void onRefreshFailed() {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						onUiRefreshFailed();
					}
				});
			}
			
			public abstract void onUiRefresh(DetailsViewModel details);
			public abstract void onUiRefreshFailed();
		}
		
		/**
		 * The response JSON is not read here. Success only hands this same instance to the
		 * listener, and a failed response or a transport error both become onRefreshFailed.
		 */
		public void refreshFromServer(final OnRefreshListener listener) {
			NomUserApi api = new NomUserApi();
			api.details(getId(),
				new NomUserApi.UserResponse() {
					@Override
					public void onResponse(boolean success, JSONObject object, JSONObject body) {
						if (listener != null) {
							if (success) {
								listener.onRefresh(DetailsViewModel.this);
							} else {
								listener.onRefreshFailed();
							}
						}
					}
				}, new NomApi.NomErrorResponse() {
					@Override
					public void onErrorResponse(NomApiError error) {
						if (listener != null) {
							listener.onRefreshFailed();
						}
					}
				});
		}
		
		/*
		 * Related view models
		 */

		public UserRecentStories getRecentStories()
		{
			// Cached against "id", and created from the user id given to the details constructor.
			return cacheObject("recentStories", CacheUpdate.Update, "id", new CachedObjectCreator<UserRecentStories>() {
				@Override
				public UserRecentStories create() {
					return new UserRecentStories(getId());
				}
			});
		}
		
		public UserRecentPostcards getRecentPostcards()
		{
			return cacheObject("recentPostcards", CacheUpdate.Update, "id", new CachedObjectCreator<UserRecentPostcards>() {
				@Override
				public UserRecentPostcards create() {
					return new UserRecentPostcards(getId());
				}
			});
		}
	}

	/**
	 * Uses the same recent_stories list as UserRecentStories but maps each story id to a postcard
	 * view model.
	 */
	public static class UserRecentPostcards extends FilteredOrderedListViewModel<PostcardViewModel> {
		UserRecentPostcards(int userId) {
			super(userId, NomStoreFilterList.recent_stories);
		}

		// Each item is a story; show its first postcard
		@Override
		protected PostcardViewModel createViewModel(int itemId) {
			// Looks up the postcard id set stored for this story; null or an empty set both lead
			// to the fallback below.
			Set<Integer> postcardIds = NomDataStore.storeListById(NomStoreFilter.storyPostcards, itemId);
			if (postcardIds != null && !postcardIds.isEmpty()) {
				Iterator<Integer> ids = postcardIds.iterator();
				if (ids.hasNext()) {
					// The first id the set's iterator yields is taken, so which postcard appears
					// depends on the set's iteration order.
					return new PostcardViewModel(ids.next().intValue());
				}
			}
			// With no postcards a PostcardViewModel for id 0 is returned rather than null, so each
			// story position still gets an item.
			return new PostcardViewModel(0);
		}
	}

	public static class UserRecentStories extends FilteredOrderedListViewModel<StoryViewModel> {
		UserRecentStories(int userId) {
			super(userId, NomStoreFilterList.recent_stories);
		}

		@Override
		protected StoryViewModel createViewModel(int itemId) {
			return new StoryViewModel(itemId);
		}
	}

	/*
	 * FollowStatus
	 */
	
	public static interface OnFollowListener {
		/**
		 * @param follow Weather the operation was to follow or unfollow
		 * @param user The UserViewModel that had it's following state toggled
		 */
		public void onFollow(boolean follow, UserViewModel user);

		/**
		 * We'll provide an onFollowFailed - in case there's a server or connection error
		 * @param user The UserViewModel whose following state we failed to toggle
		 */
		public void onFollowFailed(UserViewModel user);
	}

	/**
	 * Reposts both follow callbacks to the UI thread, passing the follow flag and the user on
	 * unchanged.
	 */
	public static abstract class OnUiFollowListener extends NomViewModel.OnUiListener implements OnFollowListener
	{
		protected OnUiFollowListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onFollow(final boolean follow, final UserViewModel user) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUiFollow(follow, user);					
				}
			});
		}
		
		public abstract void onUiFollow(boolean follow, UserViewModel user);
		
		@Override
		public void onFollowFailed(final UserViewModel user) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUiFollowFailed(user);
				}
			});
		}
		
		public abstract void onUiFollowFailed(UserViewModel user);
	}

	/**
	 * The listener may be null, and then the request still runs but nobody is told the result. On
	 * success it reports follow as true; the updatedUser JSON is not applied to this object here.
	 */
	public void follow(final OnFollowListener listener) {
		NomUserApi api = new NomUserApi();
		api.follow(getId(), new NomUserApi.UserResponse() {
				@Override
				public void onResponse(boolean success, JSONObject updatedUser, JSONObject body) {
					if (listener != null) {
						if (success) {
							listener.onFollow(true, UserViewModel.this);
						} else {
							listener.onFollowFailed(UserViewModel.this);
						}
					}
				}
			}, 
			new NomApi.NomErrorResponse() {
				@Override
				public void onErrorResponse(NomApiError error) {
					if (listener != null) {
						listener.onFollowFailed(UserViewModel.this);
					}
				}
			}
		);
	}
	
	/**
	 * Same as follow but calls the unfollow endpoint and reports false on success; any failure
	 * reports onFollowFailed with this instance.
	 */
	public void unfollow(final OnFollowListener listener) {
		NomUserApi api = new NomUserApi();
		api.unfollow(getId(), new NomUserApi.UserResponse() {
				@Override
				public void onResponse(boolean success, JSONObject updatedUser, JSONObject body) {
					if (listener != null) {
						if (success) {
							listener.onFollow(false, UserViewModel.this);
						} else {
							listener.onFollowFailed(UserViewModel.this);
						}
					}
				}
			}, 
			new NomApi.NomErrorResponse() {
				@Override
				public void onErrorResponse(NomApiError error) {
					if (listener != null) {
						listener.onFollowFailed(UserViewModel.this);
					}
				}
			}
		);
	}
}
