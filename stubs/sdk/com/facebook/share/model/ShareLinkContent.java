// Stand-in for the Facebook share SDK's link content (a sign-in service's client: not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    /**
     * Public fields read by this stub's ShareDialog; the Facebook SDK class keeps content private
     * behind getters.
     */
    public final String title;
    public final String description;
    public final Uri url;

    private ShareLinkContent(Builder builder) {
        title = builder.title;
        description = builder.description;
        url = builder.url;
    }

    public static class Builder {
        private String title;
        private String description;
        private Uri url;

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
