/*
 * Reuses the image-page loading of ItemShowImagesActivity. Only the request path and the location
 * of the image list differ: the list comes from a comment's details.
 */
package com.valretor.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentShowImagesActivity extends ItemShowImagesActivity {

	@Override
	protected String getAction() {
		// The id is read as a String extra and appended as it is.
		return "comment-details/" + getIntent().getStringExtra("comment_id");
	}

	@Override
	protected JSONArray getImages(JSONObject result) throws JSONException {
		// "comment_images" holds the array as a JSON string, so it is parsed separately.
		return new JSONArray(result.getJSONObject("details").getString("comment_images"));
	}
}
