/*
 * The start: launches the manifest's launcher activity under Robolectric with the Android system
 * stand-in (AndroidSystem), lets the screen settle, and prints what it shows.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public final class Start {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void show() throws ClassNotFoundException {
            AndroidSystem.newProcess();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            AndroidSystem.idle();
            System.out.println(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            System.out.println(text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                    + " / " + text(screen, R.id.time_total));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int index = 0; index < list.getChildCount(); index++)
                System.out.println("  " + ((TextView) list.getChildAt(index).findViewById(android.R.id.text1)).getText());
        }

        private static CharSequence text(Activity screen, int id) {
            return ((TextView) screen.findViewById(id)).getText();
        }
    }
}
