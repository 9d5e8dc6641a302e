// Stand-in for the Facebook share dialog (a sign-in service's client: not rebuilt): it logs what it
// would share.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static void show(Fragment fragment, ShareLinkContent content) {
        Log.i("ShareDialog", "stand-in share: " + content.title + " | " + content.description + " | " + content.url);
    }
}
