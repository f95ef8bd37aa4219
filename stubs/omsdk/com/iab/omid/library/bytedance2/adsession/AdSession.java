// Stand-in for the Open Measurement SDK, which this build cannot have: a session that logs what the SDK
// would receive, one line each, under TAG.
package com.iab.omid.library.bytedance2.adsession;

import android.util.Log;
import android.view.View;

import java.util.List;

public final class AdSession {

    public static final String TAG = "OMSDK";

    private AdSession() {}

    /**
     * Only logs and returns a session; the real SDK throws unless activated, and takes a
     * configuration and context instead of script lists.
     */
    public static AdSession createAdSession(List<String> verificationScripts) {
        Log.i(TAG, "create verifications=" + verificationScripts);
        return new AdSession();
    }

    public void registerAdView(View adView) {
        Log.i(TAG, "registerAdView " + adView.getClass().getSimpleName());
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        Log.i(TAG, "addFriendlyObstruction id=" + view.getId() + " " + purpose);
    }

    public void start() {
        Log.i(TAG, "start");
    }

    public void loaded(boolean skippable, float skipOffset) {
        Log.i(TAG, "loaded skippable=" + skippable + " skipOffset=" + skipOffset);
    }

    public void mediaEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    public void finish() {
        Log.i(TAG, "finish");
    }
}
