/*
 * Sets up process-wide services when the app starts and then holds the app's session state.
 * Startup points the API layer at a saved server, loads settings from private preferences files,
 * and starts the deep-link, Facebook and push SDKs. Each session method (check, login,
 * loginFacebook, signup, logout, browse) calls NomSessionApi with a success callback and an error
 * callback. Successful responses go to onLoggedIn, onLogout or onBrowse, which rebuild or tear
 * down the primary websocket and the current-user model, and the outcome is reported through a
 * SessionListener. The fields currentUser, primaryWebSocket and activeChannel are shared between
 * these methods and the websocket listener.
 */
package com.telsatia.nom;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.telsatia.nom.hinting.OnboardingHintCoordinator;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomSessionApi;
import com.telsatia.service.NomWebSocket;
import com.telsatia.util.FeaturesConfig;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.ErrorViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.SignupViewModel;
import com.telsatia.viewmodel.UpgradeRequiredApiError;
import com.urbanairship.UAirship;

import io.branch.referral.Branch;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NomApplication extends Application
{
	// -------------------------------------------------------------------------
	// Constants.
	// -------------------------------------------------------------------------
	private static final String APP_CONFIG = "NomAppConfig";
	/**
	 * Feature overrides are kept in their own preferences file, apart from the app config, and
	 * initApplication hands that file to FeaturesConfig.
	 */
	private static final String FEATURE_OVERRIDES_CONFIG = "NomFeatureOverrides";
	/**
	 * Stores a server name, not an address; loadServerSetting and saveServerSetting turn it into a
	 * host:port through NomApi.getServerMap().
	 */
	private static final String SERVER_PROPERTY_KEY = "NomServer";
	/**
	 * Used when no name is saved or reading it fails. If the map also lacks this name,
	 * currentServer ends up null and NomApi's host is left unchanged.
	 */
	private static final String DEFAULT_SERVER_NAME = "nom";
	private static final String PUSH_NOTIFICATIONS_KEY = "PushNotifications";
	private static final String ONBOARDING_STATE_KEY = "OnboardingState";

	// -------------------------------------------------------------------------
	// CTor and Initialization.
	// -------------------------------------------------------------------------
    public NomApplication() {}
    
    @Override
    public void onCreate()
    {
        // initApplication runs before UAirship.takeOff, so pushNotificationsEnabled is already
        // loaded from preferences when the Airship ready callback reads it.
        super.onCreate();

        // Initializes this instance.
        initApplication();

        // Get the Branch managed instance.
        Branch.getAutoInstance(this);

        // FacebookSDK initialize.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // UrbanAirship initialize.
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {
            // Applies the saved push preference once Airship is ready. The value comes from
            // loadAppSettings and defaults to true when nothing is stored.
            @Override
            public void onAirshipReady(UAirship airship)
            {
                // You can now use the airship
                airship.getPushManager().setUserNotificationsEnabled(pushNotificationsEnabled);
                // UrbanAirship Channel ID

                String channelId = UAirship.shared().getPushManager().getChannelId();
                NomLog.d("NomApplication", "Urban Airship Channel ID: " + channelId);
            }
        });
    }

    /**
     * FeaturesConfig gets the overrides file before loadAppSettings queries
     * FeaturesConfig.DebugLogging, so the logging flag is read after overrides are in place.
     */
    public void initApplication()
    {
        NomApi.initApplicationContext(this);
        FeaturesConfig.setFeatureOverridesSharedPreferences( getFeatureOverridesSharedPreferences() );
        loadServerSetting();
        loadAppSettings();
    }

    // -------------------------------------------------------------------------
    // App Configuration Prefs
    // -------------------------------------------------------------------------
	public SharedPreferences getAppConfigSharedPreferences()
    {
		// Holds the server name, the push flag and the onboarding state. Each call asks Android
		// for the same named private file.
		return getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

    public SharedPreferences getFeatureOverridesSharedPreferences()
    {
        return getSharedPreferences(FEATURE_OVERRIDES_CONFIG, Context.MODE_PRIVATE);
    }

    // -------------------------------------------------------------------------
    // Server Settings
    // -------------------------------------------------------------------------
    private String currentServer;
    /**
     * Reads the saved server name and looks up its host:port. If getString throws, for example
     * because a non-String value is stored under the key, it falls back to the default name. A
     * saved name that is absent from the map leaves currentServer null and does not call
     * NomApi.setHostPort.
     */
    public void loadServerSetting()
    {
		SharedPreferences appConfig = getAppConfigSharedPreferences();
        Map<String, String> serverMap = NomApi.getServerMap();
        String serverName;
        String serverHostPort;

        try
        {
            serverName = appConfig.getString(SERVER_PROPERTY_KEY, DEFAULT_SERVER_NAME);
            serverHostPort = serverMap.get(serverName);
        }
		catch (Exception e1)
        {
            serverName = DEFAULT_SERVER_NAME;
            serverHostPort = serverMap.get(serverName);
		}

		// A null host:port covers both an unknown saved name and a default name missing from the
		// map.
		if( serverHostPort != null )
        {
			NomApi.setHostPort(serverHostPort);
            currentServer = serverName;
		}
		else
        {
            currentServer = null;
		}

		NomLog.d("NomApplication", "Server Setting: " + currentServer);
	}

    /**
     * Only names present in the server map are accepted. An unknown name returns false and changes
     * neither NomApi, currentServer nor preferences. A known name is applied immediately and also
     * persisted for the next start.
     */
    public boolean saveServerSetting(String serverName)
    {
        boolean result = false;
		SharedPreferences appConfig = getAppConfigSharedPreferences();
		Map<String, String> serverMap = NomApi
				.getServerMap();

        String serverHostPort = serverMap.get(serverName);
		if( serverHostPort != null )
        {
			NomApi.setHostPort(serverHostPort);
            currentServer = serverName;

            SharedPreferences.Editor editor = appConfig.edit();
            editor.putString(SERVER_PROPERTY_KEY, serverName);
            // apply() writes asynchronously. The in-memory currentServer and NomApi host are
            // already updated, so callers see the change at once.
            editor.apply();

            result = true;
		}

        return result;
	}

    /**
     * Null when loadServerSetting found no host:port for the saved or default name.
     */
    public String getCurrentServer()
    {
        return currentServer;
    }


    // -------------------------------------------------------------------------
    // App Settings.
    // -------------------------------------------------------------------------
    public void loadAppSettings()
    {
        // Each setting is read in its own try block, so one unreadable value does not reset the
        // others. On failure, push falls back to true, onboarding state to null and debug logging
        // to false.
        SharedPreferences appConfig = getAppConfigSharedPreferences();
        try
        {
            pushNotificationsEnabled = appConfig.getBoolean(PUSH_NOTIFICATIONS_KEY, true);
        }
        catch (Exception e)
        {
            pushNotificationsEnabled = true;
        }

        try
        {
            onboardingState = appConfig.getString(ONBOARDING_STATE_KEY, null);
        } catch (Exception e) {
            onboardingState = null;
        }

        try
        {
            // NomLog.LoggingEnabled is a static flag, so this assignment switches logging for the
            // whole process.
            NomLog.LoggingEnabled = FeaturesConfig.DebugLogging.isEnabled();
        }
        catch (Exception e2)
        {
            NomLog.LoggingEnabled = false;
        }
    }

    /**
     * Read by the Airship ready callback in onCreate and updated by savePushNotificationsSettings.
     */
    private boolean pushNotificationsEnabled;
    /**
     * Updates three places in order: the field, Airship's user-notification switch and the
     * preferences file. Returns true unconditionally.
     */
    public boolean savePushNotificationsSettings(boolean pushNotificationsEnabled)
    {
        this.pushNotificationsEnabled = pushNotificationsEnabled;
        UAirship.shared().getPushManager().setUserNotificationsEnabled(this.pushNotificationsEnabled);

        SharedPreferences appConfig = getAppConfigSharedPreferences();

        SharedPreferences.Editor editor = appConfig.edit();
        editor.putBoolean(PUSH_NOTIFICATIONS_KEY, this.pushNotificationsEnabled);
        editor.apply();
        return true;
    }

    public boolean isPushNotificationEnabled()
    {
        return pushNotificationsEnabled;
    }

    private String onboardingState;
    /**
     * Android's SharedPreferences treats putString with null as removing the key. Saving null
     * therefore makes the next loadAppSettings read null again.
     */
    public boolean saveOnboardingState(String onboardingState)
    {
        this.onboardingState = onboardingState;

        SharedPreferences appConfig = getAppConfigSharedPreferences();

        SharedPreferences.Editor editor = appConfig.edit();
        editor.putString(ONBOARDING_STATE_KEY, this.onboardingState);
        editor.apply();
        return true;
    }

    public String getOnboardingState()
    {
        return onboardingState;
    }

    /**
     * Onboarding shows only when the Onboarding feature flag is on and OnboardingHintCoordinator
     * agrees given the stored state, which may be null.
     */
    public boolean shouldShowOnboarding()
    {
        if( FeaturesConfig.Onboarding.isEnabled() == true )
        {
            return OnboardingHintCoordinator.showOnboarding( onboardingState );
        }
        else
        {
            return false;
        }
    }


    // -------------------------------------------------------------------------
    // Listener Methods for Session Lifecycle and Events.
    // -------------------------------------------------------------------------
    public interface SessionListener
    {
        /**
         * Called after a successful check, login, Facebook login, signup or visit. Logout also
         * calls it when the server reports failure, because the user is then still signed in.
         */
        void onValidSession();

        /**
         * Signals no session: a failed check or login, a successful logout, a failed visit, or
         * browse called while a user is already loaded.
         */
        void onInvalidSession();

        /**
         * Raised by every session method's error callback, after the error details are logged.
         */
        void onNetworkError();

        /**
         * Both arguments are null when the error marks an upgrade as required but carries no
         * UpgradeRequiredApiError.
         */
        void onUpgradeRequired(String message, Uri uri);
    }

    /**
     * Asks the server whether the stored cookies still form a session. A valid response runs
     * onLoggedIn without the register flag. An invalid one is checked first for an upgrade
     * requirement, and otherwise applies the returned features before onInvalidSession.
     */
    public void check(final SessionListener listener)
    {
        NomSessionApi session = new NomSessionApi();
        session.check( new NomSessionApi.SessionResponse()
                       {
                           @Override
                           public void onResponse(boolean valid, JSONObject user, JSONObject features,
                                                  JSONObject response)
                           {
                               // Unlike the login paths, check persists the cookie store on every
                               // response, whether valid or not.
                               NomApi.persistCookieStore();

                               if( valid == true )
                               {
                                   NomLog.d("NomSession", "valid session.");

                                   onLoggedIn(user, features, false);
                                   listener.onValidSession();
                               }
                               else
                               {
                                   NomLog.d("NomSession", "not logged in.");

                                   ErrorViewModel errorViewModel = new ErrorViewModel(response);
                                   if( errorViewModel.isUpgradeRequired() )
                                   {
                                       UpgradeRequiredApiError upgrade = errorViewModel.getUpgradeRequireApiError();
                                       if( upgrade != null )
                                       {
                                           listener.onUpgradeRequired(upgrade.message, upgrade.uri);
                                       }
                                       else
                                       {
                                           listener.onUpgradeRequired(null, null);
                                       }
                                   }
                                   else
                                   {
                                       // Server features are applied even without a session, so
                                       // feature flags reflect the server for signed-out use.
                                       FeaturesConfig.setServerFeatures(features);
                                       listener.onInvalidSession();
                                   }
                               }
                           }
                       },
                       new NomApi.NomErrorResponse()
                       {
                           @Override
                           public void onErrorResponse(NomApiError error)
                           {
                               // Logs the most specific detail available: the parsed response,
                               // then the raw network response, then a fixed message.
                               if (error.response != null)
                               {
                                   NomLog.d("NomApi", error.response.toString());
                               }
                               else if (error.networkResponse != null)
                               {
                                   NomLog.d("NomApi", error.networkResponse.toString());
                               }
                               else
                               {
                                   NomLog.d("NomApi", "Error Response without additional info.");
                               }

                               error.printStackTrace();
                               listener.onNetworkError();
                           }
                       } );
    }

    /**
     * Cookies are persisted only when the credentials are accepted, and before onLoggedIn opens
     * the websocket.
     */
    public void login(String login, String password, final SessionListener listener)
    {
        NomSessionApi session = new NomSessionApi();
        session.login(login, password,
                new NomSessionApi.SessionResponse()
                {
                    @Override
                    public void onResponse(boolean valid, JSONObject user, JSONObject features,
                                           JSONObject jsonResponse)
                    {
                        if (valid == true)
                        {
                            NomLog.d("NomSession", "logged in successfully");
                            NomApi.persistCookieStore();

                            onLoggedIn(user, features, false);
                            listener.onValidSession();
                        }
                        else
                        {
                            NomLog.d("NomSession", "Invalid username/password");
                            listener.onInvalidSession();
                        }
                    }
                },
                new NomApi.NomErrorResponse()
                {
                    @Override
                    public void onErrorResponse(NomApiError error)
                    {
                        if (error.response != null)
                        {
                            NomLog.d("NomApi", error.response.toString());
                        }
                        else if (error.networkResponse != null)
                        {
                            NomLog.d("NomApi", error.networkResponse.toString());
                        }
                        else
                        {
                            NomLog.d("NomApi", "Error Response without additional info.");
                        }

                        listener.onNetworkError();
                    }
                } );
    }

	/**
	 * Same flow as login, but the server authenticates with the Facebook user id and access token.
	 */
	public void loginFacebook(String fbUserId, String fbAccessToken, final SessionListener listener)
    {
		NomSessionApi session = new NomSessionApi();
		session.loginFacebook(fbUserId, fbAccessToken,
				new NomSessionApi.SessionResponse()
				{
					@Override
					public void onResponse(boolean valid, JSONObject user, JSONObject features,
                                           JSONObject jsonResponse)
                    {
						if (valid == true)
                        {
							NomLog.d("NomSession", "logged in successfully");
                            NomApi.persistCookieStore();

							onLoggedIn(user, features, false);
							listener.onValidSession();
						}
						else
                        {
							NomLog.d("NomSession", "Invalid username/password");
							listener.onInvalidSession();
						}
					}
				},
				new NomApi.NomErrorResponse()
				{
					@Override
					public void onErrorResponse(NomApiError error)
                    {
						if (error.response != null)
                        {
							NomLog.d("NomApi", error.response.toString());
						}
						else if (error.networkResponse != null)
                        {
							NomLog.d("NomApi", error.networkResponse.toString());
						}
						else
                        {
							NomLog.d("NomApi", "Error Response without additional info.");
						}

						listener.onNetworkError();
					}
				} );
	}

	/**
	 * The request is sent by the SignupViewModel. On success onLoggedIn receives register set to
	 * true; the other login paths pass false.
	 */
	public void signup(SignupViewModel signupViewModel, final SessionListener listener)
    {
		signupViewModel.signup(new NomSessionApi.SessionResponse()
        {
			@Override
			public void onResponse(boolean valid, JSONObject user, JSONObject features,
                                   JSONObject jsonResponse)
            {
				if (valid == true)
                {
					NomLog.d("NomSession", "sign up successfully");
                    NomApi.persistCookieStore();

					onLoggedIn(user, features, true);
					listener.onValidSession();
				}
				else
                {
					NomLog.d("NomSession", "Invalid username/password");
					listener.onInvalidSession();
				}
			}
		}, new NomApi.NomErrorResponse()
        {
			@Override
			public void onErrorResponse(NomApiError error)
            {
				if (error.response != null)
                {
					NomLog.d("NomApi", error.response.toString());
				}
				else if (error.networkResponse != null)
                {
					NomLog.d("NomApi", error.networkResponse.toString());
				}
				else
                {
					NomLog.d("NomApi", "Error Response without additional info.");
				}

				listener.onNetworkError();
			}
		});
	}

	/**
	 * Results are reversed relative to login. A successful logout tears down the session state and
	 * reports onInvalidSession, while a refused logout reports onValidSession.
	 */
	public void logout(final SessionListener listener)
    {
		NomSessionApi session = new NomSessionApi();
		session.logout(
				new NomSessionApi.UserResponse()
				{
					@Override
					public void onResponse(boolean valid, JSONObject user, JSONObject jsonResponse)
                    {
						if (valid == true)
                        {
							NomLog.d("NomSession", "logged in successfully");
                            // Cookies are saved after the server ends the session, so the
                            // signed-out state survives a restart.
                            NomApi.persistCookieStore();

							onLogout(user);
							listener.onInvalidSession();
						}
						else
                        {
							NomLog.d("NomSession", "Failed to logout");
							listener.onValidSession();
						}
					}
				},
				new NomApi.NomErrorResponse()
				{
					@Override
					public void onErrorResponse(NomApiError error)
                    {
						if (error.response != null)
                        {
							NomLog.d("NomApi", error.response.toString());
						}
						else if (error.networkResponse != null)
                        {
							NomLog.d("NomApi", error.networkResponse.toString());
						}
						else
                        {
							NomLog.d("NomApi", "Error Response without additional info.");
						}

						listener.onNetworkError();
					}
				} );
	}

    /**
     * Starts an anonymous visitor session. If a current-user model already exists, it reports
     * onInvalidSession without making any request.
     */
    public void browse(final SessionListener listener)
    {
        if( getLoggedInUser() != null )
        {
            listener.onInvalidSession();
        }
        else
        {
            NomSessionApi session = new NomSessionApi();
            session.visit(
                    new NomSessionApi.VisitorResponse()
                    {
                        @Override
                        public void onResponse(boolean valid, JSONObject visitor, JSONObject jsonResponse)
                        {
                            if (valid == true)
                            {
                                NomLog.d("NomSession", "visit successfully");
                                NomApi.persistCookieStore();

                                onBrowse(visitor);
                                listener.onValidSession();
                            }
                            else
                            {
                                NomLog.d("NomSession", "Failed to visit");
                                listener.onInvalidSession();
                            }
                        }
                    },
                    new NomApi.NomErrorResponse()
                    {
                        @Override
                        public void onErrorResponse(NomApiError error)
                        {
                            if (error.response != null)
                            {
                                NomLog.d("NomApi", error.response.toString());
                            }
                            else if (error.networkResponse != null)
                            {
                                NomLog.d("NomApi", error.networkResponse.toString());
                            }
                            else
                            {
                                NomLog.d("NomApi", "Error Response without additional info.");
                            }

                            listener.onNetworkError();
                        }
                    } );
        }
    }


    // -------------------------------------------------------------------------
    // Websocket and notification setup helper methods.
    // -------------------------------------------------------------------------
    private NomWebSocket primaryWebSocket;

    /**
     * Only onConnected does work. On every connection, including reconnects, it re-adds a viewer
     * to the active channel, so the viewer registration is restored after a dropped socket.
     */
    class WebSocketListener
		implements NomWebSocket.NomWebSocketListener
	{
		@Override
		public void onServerError( NomWebSocket webSocket, Integer code, JSONObject messageData )
		{
			
		}

		@Override
		public void onNomEvent( NomWebSocket webSocket, String eventName, JSONObject eventData )
		{
			
		}

		@Override
		public void onConnected( NomWebSocket webSocket, boolean reconnect, JSONObject connectData )
		{
			// activeChannel is the same field set by setActiveChannel; it is null when no channel
			// is open or after logout.
			if( activeChannel != null )
			{
				activeChannel.addViewer( null );
			}
		}

		@Override
		public void onDisconnected( NomWebSocket webSocket, int cancelledRequests )
		{

		}
	};

    /**
     * Order: disconnect any previous primary socket, apply server features, create and connect a
     * new primary socket, read the user id, build the current-user model, then tag the Airship
     * named user. An IOException while creating the socket skips everything after it. A missing or
     * non-integer "id" leaves the new socket connected, but currentUser and the Airship id are not
     * updated.
     */
    void onLoggedIn(final JSONObject user, final JSONObject features, boolean register)
    {
        try
        {
            // resetPrimaryWebSocket hands back the previous primary socket, or null, so it can be
            // disconnected before a new one is created.
            NomWebSocket resetPrimary = NomWebSocket.resetPrimaryWebSocket();
            if( resetPrimary != null )
            {
                resetPrimary.disconnect();
            }

            FeaturesConfig.setServerFeatures(features);

            primaryWebSocket = NomWebSocket.createPrimaryWebSocket();
            // A new listener instance is attached to each new socket; the listener itself holds no
            // state.
            primaryWebSocket.setListener(new WebSocketListener() );
            primaryWebSocket.connect();

            // getInt throws JSONException when "id" is missing or not numeric, which jumps to the
            // INVALID USER log.
            currentUserId = user.getInt("id");
            currentUser = CurrentUserViewModel.createCurrentUser(NomApplication.this);
            currentUser.onFirstLoad(this, new NomViewModel.OnChangeListener()
            {
                @Override
                public void onChange()
                {
                    NomLog.d("NomApplication", "Current User Loaded.");
                }
            });

            // For example, user id 42 gives the named-user id "user_id:42".
            String userIdentifier = "user_id:" + Integer.toString(currentUserId);
            UAirship.shared().getNamedUser().setId(userIdentifier);
        }
        catch (IOException e)
        {
            NomLog.d("NomWSApi", "FAILED TO CREATE PRIMARY WEBSOCKET: " + e.toString() );
        }
        catch (JSONException e)
        {
            NomLog.d("NomWSApi", "INVALID USER: " + user.toString() );
        }
    }

	/**
	 * Clears state in this order: Airship named user, the user model's change handlers, then the
	 * references. The handlers are reset before the model is dropped. The primary socket is
	 * disconnected and the data store is reset last.
	 */
	void onLogout(JSONObject user)
	{
        UAirship.shared().getNamedUser().setId(null);

        currentUserId = 0;
        if( currentUser != null)
        {
            currentUser.resetAllChangeHandlers();
        }
		currentUser = null;
		primaryWebSocket = null;
		// activeChannel is nulled directly, without the removeViewer call that setActiveChannel
		// makes.
		activeChannel = null;

        NomWebSocket resetPrimary = NomWebSocket.resetPrimaryWebSocket();
        if( resetPrimary != null )
        {
            resetPrimary.disconnect();
        }

        NomDataStore.resetDataStore();
	}

	/**
	 * Connects a primary socket for a visitor and clears any user identity. The id is set to 0,
	 * the model to null and the Airship named user to null.
	 */
	void onBrowse(JSONObject visitor)
	{
		try
		{
			primaryWebSocket = NomWebSocket.createPrimaryWebSocket();
			primaryWebSocket.setListener( new WebSocketListener() );
			primaryWebSocket.connect();

			// 0 is the value getCurrentUserId reports when no user is signed in.
			currentUserId = 0;
			currentUser = null;

            UAirship.shared().getNamedUser().setId(null);
		}
		catch (IOException e)
		{
            NomLog.d("NomWSApi", "FAILED TO CREATE PRIMARY WEBSOCKET: " + e.toString() );
		}
	}

	// -------------------------------------------------------------------------
	// "Current User" Logged In
	// -------------------------------------------------------------------------
    private int currentUserId;
    private CurrentUserViewModel currentUser;
	/**
	 * Returns 0 for visitors, after logout, and before any login has completed.
	 */
	public int getCurrentUserId() {
		return this.currentUserId;
	}
	
    /**
     * Null until onLoggedIn builds the model, and again after logout or browse. browse uses it to
     * decide whether a user is already signed in.
     */
    public CurrentUserViewModel getLoggedInUser()
    {
		return this.currentUser;
	}



	// -------------------------------------------------------------------------
	// Channel Activity Management.
	// -------------------------------------------------------------------------
	private ChannelViewModel activeChannel;
	/**
	 * Removes the viewer from the previous channel before switching, then adds one to the new
	 * channel. Passing null just leaves the current channel. Setting the same channel again
	 * removes and then re-adds its viewer.
	 */
	public void setActiveChannel( ChannelViewModel channel )
	{
		if( activeChannel != null )
        {
			activeChannel.removeViewer( null );
		}

		this.activeChannel = channel;
		
		if( activeChannel != null )
        {
			activeChannel.addViewer( null );
		}		
	}
	
	/**
	 * May be null. The websocket listener reads the same field when it reconnects.
	 */
	public ChannelViewModel getActiveChannel()
    {
		return this.activeChannel;
	}
}
