/*
 * Stand-in for Google Play services' com.google.android.gms.plus.PlusShare: builds the share
 * intent for the Google+ app from what the caller sets.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class PlusShare {

    public static final String PACKAGE_PLUS = "com.google.android.apps.plus";
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_CONTENT_DEEP_LINK = "content_deep_link";
    public static final String EXTRA_CALL_TO_ACTION = "call_to_action";

    private PlusShare() {
    }

    public static final class Builder {

        private final Intent mIntent = new Intent(Intent.ACTION_SEND);
        private Uri mStream;

        public Builder(Activity activity) {
            mIntent.setPackage(PACKAGE_PLUS);
        }

        /** GooglePlusPlugin attaches one stream at most. */
        public Builder addStream(Uri streamUri) {
            // Each call replaces the earlier stream, whereas the real builder keeps every stream
            // added.
            mStream = streamUri;
            return this;
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(EXTRA_CONTENT_URL, uri);
            return this;
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            Bundle action = new Bundle();
            action.putString("label", label);
            action.putParcelable("url", uri);
            action.putString("deepLinkId", deepLinkId);
            mIntent.putExtra(EXTRA_CALL_TO_ACTION, action);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            Bundle link = new Bundle();
            link.putString("id", deepLinkId);
            link.putString("title", title);
            link.putString("description", description);
            link.putParcelable("thumbnailUri", thumbnailUri);
            mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK, link);
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(mIntent);
            if (mStream != null) {
                intent.putExtra(Intent.EXTRA_STREAM, mStream);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return intent;
        }
    }
}
