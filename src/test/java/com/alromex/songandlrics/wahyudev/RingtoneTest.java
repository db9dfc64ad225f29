/*
 * Tests setting a song as the default ringtone, notification or alarm sound from a row's context
 * actions. The helpers stand in for the system: allowWriteSettings sets the app-op answer for
 * changing settings, permissions are granted or denied on the shadows, and answerDialog presses a
 * dialog button. Success is checked by reading the bytes behind each default sound's URI and
 * comparing them with the song's asset. Refusals are checked by a null default URI or the toast
 * shown.
 */
package com.alromex.songandlrics.wahyudev;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RingtoneTest extends ScreenTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The user's answer on the system's screen for changing settings. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the user refusing the app permission to change system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles after the click so the work the answer starts has run before the test checks.
        AndroidSystem.idle();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** The bytes of the default sound of that type. */
    private byte[] defaultSoundBytes(int type) throws Exception {
        // Reads the content the default URI points at, which must be a copy of the song.
        try (InputStream in = app.getContentResolver().openInputStream(defaultSound(type))) {
            return in.readAllBytes();
        }
    }

    private byte[] song() throws Exception {
        try (InputStream in = app.getAssets().open("morning_song.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachDefaultSoundBecomesACopyOfTheSong() throws Exception {
        launch();
        allowWriteSettings(false);
        // Without permission to change settings, group 1 asks first in a dialog; the positive
        // answer opens the system's settings screen for a result.
        contextAction(1, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returns from that screen with result code 0; the final check still expects the ringtone
        // set, with the permission now allowed.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        AndroidSystem.idle();
        contextAction(2, 0);
        contextAction(3, 0);

        // All three default sounds hold the bytes of the first row's song.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
            assertArrayEquals(song(), defaultSoundBytes(type));
    }

    @Test
    public void refusingAPermissionSetsNothing() {
        launch();
        allowWriteSettings(false);
        contextAction(1, 0);
        // The negative answer opens no settings screen.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(true);
        contextAction(2, 0);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Group 2 asks for storage permission when it is missing.
        assertTrue(Arrays.equals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        screen.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_DENIED });
        AndroidSystem.idle();
        // A denied storage request leaves both defaults unset.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamNoPhoneOrNoStorageIsRefused() throws Exception {
        savePlaylist(new String[] { "Station", "http://localhost/stream", "LIVE" },
                new String[] { "Morning Song", "morning_song.wav", "ASSET" });
        launch();
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextAction(1, 0);
        // Row 0 is a live stream, so group 1 shows this toast.
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextAction(1, 1);
        // With no phone, the ringtone is refused, but the notification sound of row 1 is still
        // set.
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
        contextAction(2, 1);
        assertArrayEquals(song(), defaultSoundBytes(RingtoneManager.TYPE_NOTIFICATION));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextAction(3, 1);
        // With storage unmounted, the alarm sound is refused, and no ringtone was set earlier
        // either.
        assertEquals("No storage is mounted to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
