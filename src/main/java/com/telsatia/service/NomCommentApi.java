/*
 * Wraps the comment endpoints of the same web service: reading a comment's metadata with GET, and
 * adding or removing a heart or marking the comment viewed with POST. Each method builds
 * "/comment/<id>/<action>" with commentEndpoint and calls the inherited fetch with no parameters.
 * On success it passes the first entry of the reply's "comments" array to the caller. A reply
 * without that entry goes to the error callback as a NomApiError.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NomCommentApi extends NomWSApi  {

	/**
	 * Unlike the channel callbacks, this one gets no whole reply, so on a failed reply the caller
	 * learns only false and a null comment. The raw JSON reaches the caller only on the
	 * parse-error path.
	 */
	public static interface CommentResponse {
		void onResponse(boolean success, JSONObject comment);
	}

	private static final String ActionBase = "/comment/";
	private static final String ActionInfo = "/info";
	private static final String ActionAddHeart = "/add_heart";
	private static final String ActionRemoveHeart = "/remove_heart";
	private static final String ActionViewComment = "/view_comment";

	/**
	 * For example, id 7 and ActionAddHeart give "/comment/7/add_heart"; the id is not checked.
	 */
	private static String commentEndpoint(int commentId, String action) {
		String endpoint = ActionBase + commentId + action;
		return endpoint;
	}

	/**
	 * Get metadata for the comment with the given id.
	 * @param commentId the corresponding id
	 */
	public void comment(int commentId, final CommentResponse commentResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = commentEndpoint(commentId,ActionInfo);
		fetch(endPoint, null, Method.GET, new NomApi.NomResponse(){
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				// The JSONException caught below can only come from the "comments" lookup or an
				// empty array, because CommentResponse declares no checked exception.
				try{
					if(success){
						// get the comment from the result
						JSONObject comment = jsonResponse.getJSONArray("comments").getJSONObject(0);
						if (null != commentResponse)
						{
							commentResponse.onResponse(true, comment);
						}
					}
					else{
						if (null != commentResponse)
						{
							commentResponse.onResponse(false, null);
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
	 * addHeart and removeHeart are separate POSTs with no local record of whether a heart is
	 * already set, so a repeated add is sent again and its outcome rests on the server's reply.
	 */
	public void addHeart(int commentId, final CommentResponse commentResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = commentEndpoint(commentId,ActionAddHeart);
		fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				try{
					if(success){
						// get the comment from the result
						JSONObject comment = jsonResponse.getJSONArray("comments").getJSONObject(0);
						if (null != commentResponse)
						{
							commentResponse.onResponse(true, comment);
						}
					}
					else{
						if (null != commentResponse)
						{
							commentResponse.onResponse(false, null);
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

	public void removeHeart(int commentId, final CommentResponse commentResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = commentEndpoint(commentId,ActionRemoveHeart);
		fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				try{
					if(success){
						// get the comment from the result
						JSONObject comment = jsonResponse.getJSONArray("comments").getJSONObject(0);
						if (null != commentResponse)
						{
							commentResponse.onResponse(true, comment);
						}
					}
					else{
						if (null != commentResponse)
						{
							commentResponse.onResponse(false, null);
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
	 * Mark this comment as viewed
	 * @param commentId Comment ID to mark as viewed
	 * @param commentResponse Result handling, may be null
	 * @param nomErrorResponse Error handling, may be null
	 */
	public void viewComment(int commentId, final CommentResponse commentResponse, final NomApi.NomErrorResponse nomErrorResponse){
		String endPoint = commentEndpoint(commentId,ActionViewComment);
		fetch(endPoint, null, Method.POST, new NomApi.NomResponse(){
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				try{
					if(success){
						// get the comment from the result
						JSONObject comment = jsonResponse.getJSONArray("comments").getJSONObject(0);
						if (null != commentResponse)
						{
							commentResponse.onResponse(true, comment);
						}
					}
					else{
						if (null != commentResponse)
						{
							commentResponse.onResponse(false, null);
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
