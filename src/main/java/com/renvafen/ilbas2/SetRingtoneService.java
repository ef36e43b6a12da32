package com.renvafen.ilbas2;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset of the
 * playlist's audio folder, a file, or a podcast episode from its URL) into the shared storage
 * folder for that type, registered in MediaStore as a sound of that type, and makes the copy the
 * type's default. Broadcasts RINGTONE_SET when done, or ERROR with the reason in ERROR_MESSAGE.
 * <p>
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder), RINGTONE_TYPE
 * (1 ringtone, 2 notification sound, 4 alarm sound, as RingtoneManager's types).
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.renvafen.ilbas2.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.renvafen.ilbas2.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.renvafen.ilbas2.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.renvafen.ilbas2.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.renvafen.ilbas2.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.renvafen.ilbas2.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, audioFolder, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, under its file name, into the type's folder and registers the copy, flagged
     * as a sound of that type only. Returns the copy's MediaStore URI.
     */
    private Uri copyTrack(AudioItem item, String audioFolder, int type) throws IOException {
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File source = new File(item.uri.startsWith("file:") || item.isDownloadable() ? Uri.parse(item.uri).getPath() : item.uri);
        InputStream in = item.isAsset()
                ? getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri)
                : item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(source);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(source.getName())));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the folder, the app writes it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not register " + source.getName());
                }
                copy(in, resolver.openOutputStream(uri));
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            File directory = Environment.getExternalStoragePublicDirectory(folder);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            File copy = new File(directory, source.getName());
            copy(in, new FileOutputStream(copy));
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            // An earlier entry for the same file is replaced
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{copy.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore did not register " + copy);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
