/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the intent and starts with an ERROR result and a failure message. It
 * replaces both only once the media store insert returns a Uri and that Uri is made the default.
 * Any IOException or RuntimeException on the way keeps the defaults. Either way the result is
 * broadcast with the sound type, and the toast is posted to the main looper.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, or a remote file fetched over HTTP) to the
 * public Ringtones, Notifications or Alarms folder, adds it to the media store (which makes the file
 * itself from API 29 on) and makes it the default sound of the RingtoneManager type. The user sees the outcome in a toast; RINGTONE_SET or
 * ERROR goes out as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Action names and extra keys all share this prefix; senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app1006563.SetRingtoneService.";

    /**
     * Bound to the main looper in onCreate, because onHandleIntent runs on a worker thread and the
     * toast has to be shown from the main thread.
     */
    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. Any value other than alarm or notification also gets the
        // ringtone name and folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // Pessimistic defaults: they stay in effect on every path that does not reach a non-null
        // Uri.
        Intent result = new Intent(PREFIX + "ERROR");
        String message = getString(R.string.unable_to_set_sound, typeName);
        try {
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the three sound flags is true, the one matching the requested type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // A non-empty folder is prefixed to the asset path, e.g. folder
            // "Audio566421/playlist_0" with "a.ogg" opens "Audio566421/playlist_0/a.ogg". The
            // stream is opened before anything is inserted or written, so a remote URL answering
            // with an HTTP error such as 404 throws here and leaves no file or row behind.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the public folder
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                    // From Q on, the row is inserted first and the bytes are then written into the
                    // stream the media store opens for its Uri.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                    // The public folder may not exist yet on older versions, so it is created
                    // before the file is written.
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    // Before Q, the file is written first and then registered by its absolute path
                    // in the DATA column.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // The input is closed on every path; copy closes the output itself.
                in.close();
            }
            // A null Uri from insert keeps the ERROR result and the failure message.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = new Intent(PREFIX + "RINGTONE_SET");
                message = getString(R.string.sound_set, item.title, typeName);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The type travels with both RINGTONE_SET and ERROR, so a receiver can tell which of the
        // three sounds the result is about.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // A final copy is needed because the anonymous Runnable captures it.
        final String text = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Moves the bytes in chunks of up to 8192 until read returns -1. It always closes out, even
     * when a read or write fails, and leaves closing in to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
