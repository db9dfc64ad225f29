/*
 * Stand-in for the ad network: this build has no ads, so every ad slot stays empty and hidden.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public final class AdManager {

    /** The slot of the screen shown last. */
    private static WeakReference<LinearLayout> slot = new WeakReference<LinearLayout>(null);

    /** Would load an ad into layout; with no ad network the slot is emptied and hidden. */
    public static void loadInto(Activity activity, LinearLayout layout) {
        slot = new WeakReference<LinearLayout>(layout);
        resume();
    }

    /** Would resume the ads of the slot shown last; here it keeps that slot empty and hidden. */
    public static void resume() {
        LinearLayout layout = slot.get();
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }
}
