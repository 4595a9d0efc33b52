/*
 * Wraps the channel and post endpoints of a web service as callback-style methods on top of the
 * inherited fetch. Each public method builds a path from the channel id with channelEndpoint, then
 * hands fetch an HTTP method, optional JSON parameters and an anonymous NomResponse; the method
 * returns nothing, so results arrive only through the caller's callbacks. On a successful reply
 * that handler takes the first element of "channels" or "postcards". On a failed reply it passes a
 * null object plus the raw reply. A reply it cannot parse becomes a NomApiError on the error
 * callback. The class adds no instance state, so calls do not depend on each other or on their
 * order.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Infomation about the channel object
 */
public class NomChannelApi extends NomWSApi{
	/**
	 * Receives the outcome of the channel calls. On success it gets the first entry of the reply's
	 * "channels" array plus the whole reply. On a failed reply it gets false, a null channel and
	 * the whole reply. A reply that cannot be parsed never reaches it and goes to the error
	 * callback instead.
	 */
	public static interface ChannelResponse{
        void onResponse(boolean success, JSONObject channel, JSONObject wholeResponse);
    }
	
	/**
	 * Same contract as ChannelResponse, but used by the two addPost overloads, whose single result
	 * comes from the "postcards" array instead.
	 */
	public static interface PostResponse{
		void onResponse(boolean success, JSONObject postcard, JSONObject wholeResponse);
	}
	
	/**
	 * Prefix of every channel path; it ends with a slash so the numeric id follows it directly,
	 * and each action below starts with a slash to close the id off.
	 */
	private static final String ActionBase = "/channel/";
	private static final String ActionInfo = "/info";
	private static final String ActionActivity = "/activity";
	/**
	 * The subscriber actions use underscores while the viewer actions below do not; each string is
	 * appended to the path exactly as written.
	 */
	private static final String ActionAddSubscriber = "/add_subscriber";
	private static final String ActionRemoveSubscriber = "/remove_subscriber";
	private static final String ActionAddViewer = "/addviewer";
	private static final String ActionRemoveViewer = "/removeviewer";
	private static final String ActionStartViewing = "/start_viewing";
	private static final String ActionStopViewing = "/stop_viewing";
	private static final String ActionStartTyping = "/start_typing";
	private static final String ActionStopTyping = "/stop_typing";
	private static final String ActionStartPosting = "/start_posting";
	private static final String ActionStopPosting = "/stop_posting";
	private static final String ActionAddPost = "/addpost";
	
	/**
	 * Joins prefix, id and action with no checks. For example, id 42 and ActionInfo give
	 * "/channel/42/info", and a negative id such as -3 yields "/channel/-3/info", which is left to
	 * the server to reject.
	 */
	private static String channelEndpoint(int channelID, String action)
	{
		String endpoint = ActionBase + channelID + action;
		return endpoint;
	}
	
	/**
	 * Fetches channel info with GET and no parameters, the only channel call besides activities
	 * that reads. Both callbacks may be null, and a null callback is simply skipped.
	 */
	public void channel(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		// Every call in this class passes a null parameter object to fetch except the two addPost
		// overloads.
		String endPoint = channelEndpoint(channelID,ActionInfo);
        fetch(endPoint, null, Method.GET, new NomApi.NomResponse(){

            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                // Only the array lookups can throw JSONException here, because
                // ChannelResponse.onResponse declares no checked exception. The catch therefore
                // covers a missing "channels" key, a non-array value, an empty array or a
                // non-object first element, and in those cases the success callback is not called.
                try{
                    if(success){
                    	// get the channel from the whole response
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        // give back the channel response
                        if (null != channelResponse)
                        {
                        	// A true success flag always comes with a non-null channel, since a
                        	// missing element would have thrown before this point.
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	// A failed reply still hands over the raw JSON, so the caller can read
                        	// whatever the server sent; only the channel argument is null.
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                    if (null != nomErrorResponse)
                    {
                    	// The raw reply is wrapped so the error handler can see what failed to
                    	// parse. The same handler is also passed to fetch at the end of the call,
                    	// so it is wired into both paths.
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    }
                }
            }
        }, nomErrorResponse);
	}
	/**
	 * Reads the channel's activity path with GET but extracts the result exactly like channel().
	 * Only the first element of "channels" and the whole reply reach the caller; any later entries
	 * in that array are not passed separately.
	 */
	public void activities(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionActivity);
        fetch(endPoint, null, Method.GET, new NomApi.NomResponse(){

            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	// get the channels from the whole response
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        // give back the channel in channel response
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                    if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    }
                }
            }
        }, nomErrorResponse);
	}

	/**
	 * Add a post to channel
	 * @param channelID Channel id of where to add this post
	 * @param mediaID Media id for post addition
	 * @param message Message describing this post
	 * @param continueStory True if continue a story, false if not
	 * @param storyTitle Title of the story you are continuing, or null if not a story
	 * @param postResponse Result handling
	 * @param nomErrorResponse Error handling
	 */
	public void addPost(int channelID, int mediaID, String message, Boolean continueStory, String storyTitle, final PostResponse postResponse, final NomApi.NomErrorResponse nomErrorResponse) {
		String endPoint = channelEndpoint(channelID,ActionAddPost);
		JSONObject params = new JSONObject();
		// fetch sits inside this try after all the puts, so a JSONException from any put skips the
		// request entirely and ends in the catch at the bottom.
		try{
			// media_id is the only field always sent.
			params.put("media_id", mediaID);
            // Optional fields are left out entirely when null rather than sent as JSON null, so
            // the server sees them as absent.
            if (null != message)
            {
            	params.put("msg", message);
            }
            // continueStory is a boxed Boolean, which gives three states: true, false, or null for
            // not sending the flag at all.
            if (null != continueStory)
            {
            	params.put("continue_story", continueStory);
            }
            if (null != storyTitle)
            {
            	params.put("story_title", storyTitle);
            }
            
            // Sent with POST and the parameter object; the reply is read for the new post in a
            // "postcards" array.
            fetch(endPoint, params, Method.POST, new NomApi.NomResponse() {

                @Override
                public void onResponse(boolean success, JSONObject jsonResponse) {
                    try{
                        if(success){
                            // Only the first postcard is passed on; a missing or empty array lands
                            // in the catch below.
                            JSONObject postcard = jsonResponse.getJSONArray("postcards").getJSONObject(0);
                            if (null != postResponse)
                            {
                            	// Extraction happens before this null check, so a malformed reply
                            	// is still reported to the error handler even when the caller
                            	// passed no result handler.
                            	postResponse.onResponse(true, postcard, jsonResponse);
                            }
                        }
                        else{
                            if (null != postResponse)
                            {
                            	postResponse.onResponse(false, null, jsonResponse);
                            }
                        }
                    }catch(JSONException ex){
                    	if (null != nomErrorResponse)
                        {
                        	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                        }
                    }
                }
            }, nomErrorResponse);
		}
		catch(JSONException e)
		{
			if (null != nomErrorResponse)
        	{
        		// Unlike the reply-parsing path, this error carries no NomApiError but null, so an
        		// error handler shared across calls must accept a null argument.
        		nomErrorResponse.onErrorResponse(null);
        	}
		}
	}
	
	
	/**
	 * Add a post to channel
	 * @param channelID Channel id of where to add this post
	 * @param mediaID Media id for post addition
	 * @param message Message describing this post
	 * @param continueStory True if continue a story, false if not
	 * @param storyTitle Title of the story you are continuing, or null if not a story
	 * @param latitude GPS latitude
	 * @param longitude GPS longitude
	 * @param altitude (Optional) GPS altitude
	 * @param locationName (Optional) Name of the location
	 * @param locationID (Optional) Unique location ID
	 * @param locationService (Optional) The service to which this location ID corresponds, such as 'Google'
	 * @param serviceID (Optional) Service ID for the location if provided
	 * @param postResponse Result handling
	 * @param nomErrorResponse Error handling
	 */
	public void addPost(int channelID, int mediaID, String message, Boolean continueStory, String storyTitle, double latitude, double longitude, Double altitude, String locationName, Integer locationID, String locationService, String serviceID, final PostResponse postResponse, final NomApi.NomErrorResponse nomErrorResponse) {
		String endPoint = channelEndpoint(channelID,ActionAddPost);
		JSONObject params = new JSONObject();
		try{
			// Same parameter building as the first overload; the location fields below are added
			// after the story fields.
			params.put("media_id", mediaID);
            if (null != message)
            {
            	params.put("msg", message);
            }
            if (null != continueStory)
            {
            	params.put("continue_story", continueStory);
            }
            if (null != storyTitle)
            {
            	params.put("story_title", storyTitle);
            }           
            // Latitude and longitude are primitives and therefore always sent. JSONObject.put
            // rejects NaN and infinite doubles with JSONException, so such a coordinate means no
            // request is made and the error handler gets null.
            params.put("latitude", latitude);
            
            params.put("longitude", longitude);
            
            // altitude is a boxed Double so it can be omitted, and a NaN or infinite altitude is
            // rejected by put in the same way as the coordinates.
            if (null != altitude)
            {
            	params.put("altitude", altitude);
            }
            if (null != locationName)
            {
            	params.put("location_name", locationName);
            }
            if (null != locationID)
            {
            	params.put("location_id", locationID);
            }
            // location_service and service_id are checked independently, so either can be sent
            // without the other.
            if (null != locationService)
            {
            	params.put("location_service", locationService);
            }
            if (null != serviceID)
            {
            	params.put("service_id", serviceID);
            }
            // From here on the handling matches the first overload: the first postcard on success,
            // null with the raw reply on failure, and a NomApiError on a malformed reply.
            fetch(endPoint, params, Method.POST, new NomApi.NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject jsonResponse) {
                    try{
                        if(success){
                            JSONObject postcard = jsonResponse.getJSONArray("postcards").getJSONObject(0);
                            if (null != postResponse)
                            {
                            	postResponse.onResponse(true, postcard, jsonResponse);
                            }
                        }
                        else{
                            if (null != postResponse)
                            {
                            	postResponse.onResponse(false, null, jsonResponse);
                            }
                        }
                    }catch(JSONException ex){
                    	if (null != nomErrorResponse)
                        {
                        	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                        }
                    }
                }
            }, nomErrorResponse);
		}
		catch(JSONException e)
		{
			if (null != nomErrorResponse)
        	{
        		nomErrorResponse.onErrorResponse(null);
        	}
		}
	}
	
	/**
	 * All the subscriber, viewer, viewing, typing and posting calls below share one pattern. They
	 * call fetch with POST and no parameters, and on success return the first channel from
	 * "channels". A missing or empty array is reported through the error callback with the raw
	 * reply.
	 */
	public void addSubscriber(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionAddSubscriber);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){

            @Override
            public void onResponse(boolean success, JSONObject jsonResponse){
                try{
                    if(success){
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    }
                }
            }
        }, nomErrorResponse);
    }
	
	/**
	 * Mirrors addSubscriber except for the action path; the channel is again read from the reply
	 * after the request.
	 */
	public void removeSubscriber(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionRemoveSubscriber);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){

            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	// get the channel from the result
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    }
                }
            }
        }, nomErrorResponse);
	}
	
	/**
	 * Viewer and subscriber calls take only the channel id, so this class does not choose which
	 * user is added or removed.
	 */
	public void addViewer(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionAddViewer);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse){
                try{
                    if(success){
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }                        
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
    }
	
	public void removeViewer(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionRemoveViewer);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	// get the channel from the result
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }                        
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
	}
	
	/**
	 * startViewing and stopViewing are separate requests. Nothing here records that a start was
	 * sent, so pairing a start with a matching stop is up to the caller.
	 */
	public void startViewing(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionStartViewing);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse){
                try{
                    if(success){
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }                         
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    }
                }
            }
        }, nomErrorResponse);
    }
	
	public void stopViewing(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionStopViewing);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                        JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
	}
	
	/**
	 * Like the viewing pair, startTyping and stopTyping keep no local flag; calling stop without a
	 * prior start still sends the request.
	 */
	public void startTyping(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionStartTyping);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
	}
	
	public void stopTyping(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionStopTyping);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
	}
	
	/**
	 * startPosting and stopPosting are distinct from addPost: they send no parameters and return a
	 * channel, not a postcard.
	 */
	public void startPosting(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionStartPosting);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else
                    {
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
	}
	
	public void stopPosting(int channelID, final ChannelResponse channelResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = channelEndpoint(channelID,ActionStopPosting);
        fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                try{
                    if(success){
                    	JSONObject channel = jsonResponse.getJSONArray("channels").getJSONObject(0);
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(true, channel, jsonResponse);
                        }
                    }
                    else{
                        if (null != channelResponse)
                        {
                        	channelResponse.onResponse(false, null, jsonResponse);
                        }
                    }
                }catch(JSONException ex){
                	if (null != nomErrorResponse)
                    {
                    	nomErrorResponse.onErrorResponse(new NomApiError(jsonResponse, null));
                    } 
                }
            }
        }, nomErrorResponse);
	}
}
