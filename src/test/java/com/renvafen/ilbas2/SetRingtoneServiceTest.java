/*
 * Tests the ringtone service under Robolectric by starting it with an audio item, a folder and a
 * ringtone type, then capturing the one local broadcast it answers with. A receiver registered
 * before each test records both the success and the error action into a shared list. The set
 * helper clears that list, runs the service and requires exactly one intent. The success test
 * follows the new default ringtone into the media store and checks its bytes and folder. The
 * failure test checks that nothing was set or inserted.
 */
package com.renvafen.ilbas2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Both actions go into one filter so that set can return either outcome; the receiver is
        // registered before every test, so a broadcast sent while the service runs is never
        // missed.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent set(AudioItem item, int type) {
        broadcasts.clear();
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra("com.renvafen.ilbas2.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.renvafen.ilbas2.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.renvafen.ilbas2.SetRingtoneService.RINGTONE_TYPE", type));
        // Pumping runs the service and delivers its broadcast; without it the list would still be
        // empty at the assertion below.
        AndroidHost.pump();
        // Exactly one broadcast per start, so a service that sent both success and error would
        // fail here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void setsACopyOfAFileTrack() throws Exception {
        // Asset tracks are set through the context menu (RingtoneMenuTest); a file is copied too.
        File file = new File(context.getFilesDir(), "evening.mp3");
        // The asset's bytes are written to a real path in the files directory, so the item names a
        // file rather than an asset.
        Files.write(file.toPath(), asset("audio/track2.mp3"));
        Intent result = set(new AudioItem(file.getPath(), "Evening Tone", "", AudioItem.Type.AUDIO),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        ContentResolver resolver = context.getContentResolver();
        try (InputStream copy = resolver.openInputStream(uri);
             Cursor row = resolver.query(uri, null, null, null, null)) {
            // A byte-for-byte match shows the media-store entry holds a copy of the file's
            // content.
            assertArrayEquals(asset("audio/track2.mp3"), copy.readAllBytes());
            assertTrue(row.moveToFirst());
            // TYPE_NOTIFICATION puts the copy under the notifications directory, stored as that
            // name plus a trailing slash.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/",
                    row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
    }

    @Test
    public void aTrackThatCantBeReadSetsNothing() {
        // Neither an asset that isn't there nor a missing file is copied, registered or set.
        for (AudioItem item : new AudioItem[]{
                new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.AUDIO),
                new AudioItem(new File(context.getFilesDir(), "gone.mp3").getPath(), "Gone", "", AudioItem.Type.AUDIO)}) {
            // One item is a relative name with no such asset; the other is an absolute path to a
            // file never written.
            Intent error = set(item, RingtoneManager.TYPE_RINGTONE);
            assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
            // The message must name the file's last path segment, "missing.mp3" or "gone.mp3".
            assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains(new File(item.uri).getName()));
        }
        // After both failures there is no default ringtone and no external audio row, so a failed
        // read leaves no partial insert.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
