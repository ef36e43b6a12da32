package com.renvafen.ilbas2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset of the
 * playlist's audio folder, or a file) into the shared storage folder for that type, registers
 * the copy in MediaStore as a sound of that type and makes it the type's default. Broadcasts
 * RINGTONE_SET when done, or ERROR with the reason in ERROR_MESSAGE.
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
            File copy = copyTrack(item, audioFolder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(copy, item, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the type's folder on external storage, under the track's file name.
     */
    private File copyTrack(AudioItem item, String audioFolder, int type) throws IOException {
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        File source = new File(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        File copy = new File(directory, source.getName());
        if (copy.equals(source)) {
            return copy; // already there
        }
        InputStream in = item.isAsset()
                ? getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri)
                : new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return copy;
    }

    /**
     * Registers the copy in MediaStore, flagged as a sound of the given type only, in place of an
     * earlier entry for the same file.
     */
    private Uri register(File copy, AudioItem item, int type) throws IOException {
        String path = copy.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(copy.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return uri;
    }
}
