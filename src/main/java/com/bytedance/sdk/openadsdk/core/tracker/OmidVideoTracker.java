/*
 * Wraps one OM AdSession whose lifetime runs from registerAdView to finish. Every tracking method
 * checks the session first, so calls made before registration or after finish do nothing. Callers
 * register the ad view, may then add friendly obstructions and report loaded, send media events,
 * and call finish once the ad is done.
 */
package com.bytedance.sdk.openadsdk.core.tracker;

import android.view.View;

import com.iab.omid.library.bytedance2.adsession.AdSession;
import com.iab.omid.library.bytedance2.adsession.FriendlyObstructionPurpose;

import java.util.List;

/**
 * Open Measurement for one video ad: one OM session from registerAdView to finish.
 */
public class OmidVideoTracker {

    /**
     * Base code of the quartile events. VideoTracker adds 0, 1 or 2 to it for the first quartile,
     * the midpoint and the third quartile.
     */
    public static final int EVENT_FIRST_QUARTILE = 6;

    private AdSession session;

    public static OmidVideoTracker create() {
        return new OmidVideoTracker();
    }

    public void registerAdView(View adView, List<String> verifications) {
        session = AdSession.createAdSession(verifications);
        // The session gets its view before start, so measurement covers that view from the first
        // event.
        session.registerAdView(adView);
        session.start();
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose) {
        if (session != null && view != null) {
            session.addFriendlyObstruction(view, purpose, null);
        }
    }

    public void trackLoaded(boolean skippable, float skipOffsetSeconds) {
        if (session != null) {
            session.loaded(skippable, skipOffsetSeconds);
        }
    }

    /**
     * Codes: 0 start, 1 prepared, 2 click, 4 buffer start, 5 buffer end, 6 to 8 the quartiles,
     * 9 complete, 13 skipped, 14 error.
     */
    public void trackEvent(int code) {
        String name;
        switch (code) {
            case 0: name = "start"; break;
            case 1: name = "prepared"; break;
            case 2: name = "click"; break;
            case 4: name = "bufferStart"; break;
            case 5: name = "bufferFinish"; break;
            case 6: name = "firstQuartile"; break;
            case 7: name = "midpoint"; break;
            case 8: name = "thirdQuartile"; break;
            case 9: name = "complete"; break;
            case 13: name = "skipped"; break;
            case 14: name = "error"; break;
            // Codes with no name here, such as 3 or 10, are dropped before the session is even
            // checked.
            default: return;
        }
        if (session != null) {
            session.mediaEvent(name);
        }
    }

    public void trackPause() {
        if (session != null) {
            session.mediaEvent("pause");
        }
    }

    public void finish() {
        if (session != null) {
            session.finish();
            // Clearing the session makes a second finish, and any later event, do nothing.
            session = null;
        }
    }
}
