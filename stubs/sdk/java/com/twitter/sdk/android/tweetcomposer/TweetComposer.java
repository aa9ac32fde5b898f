// Stand-in for Twitter Kit's TweetComposer kit (Twitter cannot be reached here): Builder.show
// starts a plain ACTION_SEND activity with the text and the image address, so the tweet can be
// seen.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {

    public static class Builder {
        private final Context context;
        private String text;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Null or repeated text is kept here; Twitter Kit's Builder throws on either.
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public void show() {
            context.startActivity(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_STREAM, imageUri));
        }
    }
}
