package com.cyleVan;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset in the
 * playlist's folder, or a remote file) is copied to shared storage under the folder of its
 * sound type, registered in the MediaStore and set as the default sound of that type. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR, both carrying the sound type.
 */
public class SetRingtoneService extends IntentService
{
    public static final String ACTION_RINGTONE_SET = "com.cyleVan.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.cyleVan.SetRingtoneService.ERROR";

    /**
     * The AudioItem to use.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.cyleVan.SetRingtoneService.AUDIO_ITEM";
    /**
     * The assets folder of the playlist; asset tracks are looked up in it.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.cyleVan.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.cyleVan.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Text of the failure, in ERROR broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.cyleVan.SetRingtoneService.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int soundType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            Uri soundUri = copyToSharedStorage(item, folder, soundType);
            RingtoneManager.setActualDefaultRingtoneUri(this, soundType, soundUri);
            result = new Intent(ACTION_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers a missing item and a SecurityException when the
            // WRITE_SETTINGS grant was withdrawn meanwhile.
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, soundType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track and registers it in the MediaStore as a sound of the type.
     * @return The MediaStore URI of the copy.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int soundType) throws IOException
    {
        String directory = getDirectory(soundType);
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0)
            fileName = item.title;
        ContentResolver resolver = getContentResolver();

        InputStream in = null;
        try
        {
            String mimeType = null;
            if (item.isAsset())
            {
                // The asset path joins the playlist folder and the item URI, as the screen does.
                String assetName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetName);
            }
            else
            {
                URLConnection connection = new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                in = connection.getInputStream();
                String contentType = connection.getContentType();
                if (contentType != null && contentType.startsWith("audio/"))
                    mimeType = contentType.split(";")[0].trim();
            }
            if (mimeType == null)
                mimeType = getMimeType(fileName);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared storage is written through the MediaStore; the entry stays hidden until
                // the copy is complete.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null)
                    throw new IOException("MediaStore did not accept " + fileName);
                try
                {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null)
                        throw new IOException("Cannot write " + uri);
                    try
                    {
                        copy(in, out);
                    }
                    finally
                    {
                        out.close();
                    }
                }
                catch (IOException | RuntimeException e)
                {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri;
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create " + dir);
                File file = new File(dir, fileName);
                OutputStream out = new FileOutputStream(file);
                try
                {
                    copy(in, out);
                }
                finally
                {
                    out.close();
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // An earlier copy of the same file is replaced, not listed twice
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                Uri uri = resolver.insert(contentUri, values);
                if (uri == null)
                    throw new IOException("MediaStore did not accept " + path);
                return uri;
            }
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }

    /**
     * The shared storage folder of a sound type.
     */
    private static String getDirectory(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * The MIME type for the file name's extension; audio/mpeg, the type of MP3 files, when the
     * extension is unknown.
     */
    private static String getMimeType(String fileName)
    {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot != -1)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }
}
