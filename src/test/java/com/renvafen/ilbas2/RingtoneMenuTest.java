/*
 * Robolectric tests that launch the app with the station running, long-press a list row, pick a
 * context-menu entry and then read RingtoneManager and MediaStore to see which default sound was
 * stored. The helpers set the write-settings app-op and the storage permission before launch, and
 * they check an outcome in one of two ways: assertSet compares the stored copy byte for byte with
 * an asset and checks the MediaStore flag for its type, while assertNothingSet checks that all
 * three defaults are still empty. The tests cover the granted path, a podcast episode, the wait
 * for the settings screen, the storage request and the refusals.
 */
package com.renvafen.ilbas2;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** A row's context menu sets its track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneMenuTest {
    /**
     * Screen.choose matches these texts exactly with equals against each menu item's toString, so
     * a change in wording must also be made in the app.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound",
            ALARM = "Set as alarm sound", STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's "modify system settings" switch for the app. */
    private void canWrite(boolean allowed) {
        // The mode is set for this process's uid and the app's package, with true mapped to
        // MODE_ALLOWED and false to MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Both grants are made before Screen.start, which also starts the station, so they already
     * hold when the first menu entry is chosen.
     */
    private Audio438693 start(boolean writeSettings, boolean storage) throws Exception {
        canWrite(writeSettings);
        if (storage) shadowOf(app).grantPermissions(STORAGE);
        return Screen.start().get();
    }

    /** The type's default is a copy of the asset, in MediaStore with that type's flag. */
    private void assertSet(int type, String asset, String flag) throws Exception {
        // The default URI is where the copy lives: it is opened for its bytes and also queried for
        // its row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(uri);
             InputStream track = app.getAssets().open("audio/" + asset);
             Cursor row = app.getContentResolver().query(uri, new String[]{flag}, null, null, null)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
            row.moveToFirst();
            // The MediaStore flag columns read as the integer 1 when they are set.
            assertEquals(1, row.getInt(0));
        }
    }

    private void assertNothingSet() {
        for (int type : new int[]{TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
            // A null URI means that no default was stored for that type.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void eachEntrySetsTheDefaultOfItsType() throws Exception {
        // Row 0 carries track1.mp3 and row 1 carries track2.mp3, and row 0 is chosen twice, which
        // shows that one track can serve as both ringtone and alarm.
        Audio438693 activity = start(true, true);
        Screen.choose(activity, 0, RINGTONE);
        Screen.choose(activity, 1, NOTIFICATION);
        Screen.choose(activity, 0, ALARM);
        assertSet(TYPE_RINGTONE, "track1.mp3", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSet(TYPE_NOTIFICATION, "track2.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSet(TYPE_ALARM, "track1.mp3", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aPodcastEpisodeIsCopiedFromItsUrl() throws Exception {
        Audio438693 activity = start(true, true);
        // Row 4 is a podcast episode, so the sound comes from the station over HTTP rather than
        // from the assets.
        Screen.choose(activity, 4, NOTIFICATION);
        // The station serves episode 2 as the asset track2.mp3.
        assertSet(TYPE_NOTIFICATION, "track2.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            row.moveToFirst();
            // The display name follows the episode's URL, episode2.mp3, not the name of the asset
            // that was served.
            assertEquals("episode2.mp3", row.getString(0));
        }
    }

    @Test
    public void withoutWriteSettingsTheRequestWaitsForTheSettingsScreen() throws Exception {
        Audio438693 activity = start(false, true);
        ShadowActivity screen = shadowOf(activity);
        // Each pass asks, opens the settings screen and returns RESULT_CANCELED, so only the op
        // mode set in between decides the outcome: the false pass stores nothing, and the true
        // pass sets the alarm.
        for (boolean granted : new boolean[]{false, true}) {
            Screen.choose(activity, 1, ALARM);
            assertEquals(app.getString(R.string.write_settings_permission_request), Screen.dialogTexts().get(0));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AndroidHost.pump();
            Intent settings = screen.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            canWrite(granted);
            screen.receiveResult(settings, Activity.RESULT_CANCELED, null);
            AndroidHost.pump();
            if (!granted) assertNothingSet();
        }
        // The grant in the second pass completes the choice of row 1, which is track2.mp3.
        assertSet(TYPE_ALARM, "track2.mp3", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void withoutStorageThePermissionIsAskedAndItsGrantSetsTheSound() throws Exception {
        Audio438693 activity = start(true, false);
        Screen.choose(activity, 1, NOTIFICATION);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // While the permission request is open, no default is stored yet.
        assertNothingSet();
        // The permission is granted on the shadow before the callback is called, so any later
        // check of it also passes.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.pump();
        assertSet(TYPE_NOTIFICATION, "track2.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() throws Exception {
        Audio438693 activity = start(true, true);
        // Row 2 is a live stream, so the ringtone entry is refused with a toast.
        Screen.choose(activity, 2, RINGTONE);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screen.choose(activity, 0, ALARM);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // The storage state is mounted again so that the later steps fail only for the telephony
        // reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone goes without telephony while the storage request is open: its grant refuses
        // the ringtone, and the menu no longer offers it.
        shadowOf(app).denyPermissions(STORAGE);
        // Because storage was denied just before, this choice opens a new permission request
        // rather than setting anything.
        Screen.choose(activity, 0, RINGTONE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.pump();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Once telephony is gone the menu drops the ringtone entry, so Screen.choose throws
        // AssertionError.
        assertThrows(AssertionError.class, () -> Screen.choose(activity, 0, RINGTONE));
        assertNothingSet();
    }
}
