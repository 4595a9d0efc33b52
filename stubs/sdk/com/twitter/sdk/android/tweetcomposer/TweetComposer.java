// Stand-in for Twitter's TweetComposer (not to be had here): the intent opens the web tweet
// address with the text and url.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private String text = "";
        private URL url;

        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Intent createIntent() {
            Uri.Builder tweet = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text);
            if (url != null) {
                tweet.appendQueryParameter("url", url.toString());
            }
            // Web only, while the real composer prefers the Twitter app.
            return new Intent(Intent.ACTION_VIEW, tweet.build());
        }
    }
}
