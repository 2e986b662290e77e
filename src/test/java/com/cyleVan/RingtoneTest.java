/*
 * Drives the long-press menu of a playlist row to set a track as ringtone, notification or alarm
 * sound, and checks what follows. Each test launches the screen and picks a menu item. It answers
 * the write-settings rationale and the storage-permission request through shadow dialogs and
 * activity results. Then it waits for SetRingtoneService to report ACTION_RINGTONE_SET or
 * ACTION_ERROR over LocalBroadcastManager. Those actions collect in the shared results list, which
 * awaitServiceResult drains one at a time. The new default sound is read back through the content
 * resolver to compare its bytes and its RELATIVE_PATH, while refusals are checked by toast text
 * and by the absence of any service start.
 */
package com.cyleVan;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.MediaColumns.*;
import static com.cyleVan.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * click compares these with each menu item's toString, so they must match the shown labels
     * exactly.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound", ALARM = "Set as alarm sound";
    /**
     * Body served for the remote track; remoteTrackAndFailure compares the stored notification
     * sound with it byte for byte.
     */
    private static final byte[] BELL = "bell".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the broadcasts received, in arrival order; the receiver from setUp appends and
     * awaitServiceResult removes from the front.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp()
    {
        // Must come before registering: reset clears the LocalBroadcastManager singleton, so a
        // receiver registered earlier would sit on a discarded instance.
        ServiceHost.reset();
        // Mounted is the baseline; refusals unmounts storage to reach that refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** The system's "modify system settings" switch. */
    private void setCanWriteSettings(boolean allowed)
    {
        // With false the op is left at MODE_DEFAULT for this uid and package, and the tests then
        // expect the app to show its rationale dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Needs the row to be bound, since findViewHolderForAdapterPosition returns null otherwise;
     * idling the looper lets the long-press show its dialog before the latest one is read.
     */
    private ListView openMenu(int row)
    {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void click(ListView menu, String item)
    {
        // Every item whose text matches is clicked, and with no match nothing happens, so a wrong
        // label shows up only in a later assertion.
        for (int i = 0; i < menu.getCount(); i++)
            if (item.equals(menu.getItemAtPosition(i).toString()))
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
        // Runs what the click posted, such as a dialog, a toast or a service start, before the
        // caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private void pick(int row, String item)
    {
        click(openMenu(row), item);
    }

    /**
     * The rationale is a support AlertDialog, unlike the framework dialog that holds the menu.
     */
    private void clickRationale(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The user answers the storage permission request. */
    private void answer(int result)
    {
        // Taking the request pops it, so each answer needs a new request from the app.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(WRITE_EXTERNAL_STORAGE, asked[0]);
        // Also granting in the shadow app keeps later permission checks consistent with the result
        // delivered below.
        if (result == PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Delivered as an activity result carrying the permission names and one result code, which
        // is how the request's answer reaches the activity here.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /**
     * Each settle waits at most 20 seconds, so the wait is bounded; if no broadcast came,
     * remove(0) throws IndexOutOfBoundsException and the test fails.
     */
    private String awaitServiceResult()
    {
        for (int i = 0; i < 100 && results.isEmpty(); i++)
            ServiceHost.settle();
        return results.remove(0);
    }

    private String column(Uri uri, String name)
    {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{name}, null, null, null))
        {
            // An empty cursor means the URI has no row, which fails here instead of in getString.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void ringtoneFromTheStart() throws Exception
    {
        // The switch off first, so picking a sound must go through the rationale and the system
        // settings screen.
        setCanWriteSettings(false);
        activity = StartApp.launch(null).get();
        pick(0, RINGTONE);
        clickRationale(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package only, via a package: URI.
        assertEquals("package:com.cyleVan", settings.getDataString());
        // The switch is turned on before the settings screen returns RESULT_CANCELED, so the
        // storage request that follows shows the app checks the switch and not the result code.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answer(PERMISSION_GRANTED);

        assertEquals(ACTION_RINGTONE_SET, awaitServiceResult());
        Uri ringtone = getActualDefaultRingtoneUri(app, TYPE_RINGTONE);
        // Row 0 is the bundled asset tone_a4.wav, so the saved ringtone must hold exactly its
        // bytes.
        assertArrayEquals(app.getAssets().open("Audio556044/playlist_0/tone_a4.wav").readAllBytes(),
                app.getContentResolver().openInputStream(ringtone).readAllBytes());
        assertEquals(Environment.DIRECTORY_RINGTONES, column(ringtone, RELATIVE_PATH));
    }

    /** Starts with a saved list: asset, remote track, one the server lacks, live stream. */
    private void savePlaylist() throws Exception
    {
        // Port 0 picks a free port; only /bell.mp3 has a context, so gone.mp3 and live are
        // answered 404 by HttpServer.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            // The declared length equals the body, and close ends the exchange so the download
            // completes.
            exchange.sendResponseHeaders(200, BELL.length);
            exchange.getResponseBody().write(BELL);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Rows 0 to 3 follow the order of the arrays passed to expand: the asset, bell.mp3,
        // gone.mp3 and the live URL, each tagged with its source kind; new String[4] supplies four
        // nulls.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio556044/playlist_0", null);
        expander.playerId = Audio556044.class.getName();
        expander.expand(new String[]{"tone_a4.wav", base + "/bell.mp3", base + "/gone.mp3", base + "/live"},
                new String[4], new String[4], new String[]{"asset", "remote", "remote", "live"});
        // Saved under this file name so the screen launched below lists these four rows.
        new Playlist.PlaylistStorage(expander.build()).save(app, "Audio556044_playlist.json");
        // Granted before launch, so picks in these tests do not raise the storage request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = StartApp.launch(null).get();
    }

    @Test
    public void remoteTrackAndFailure() throws Exception
    {
        savePlaylist();
        // Row 1 is bell.mp3, which downloads; row 2 is gone.mp3, whose 404 makes the service
        // report ACTION_ERROR.
        pick(1, NOTIFICATION);
        assertEquals(ACTION_RINGTONE_SET, awaitServiceResult());
        Uri notification = getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION);
        assertArrayEquals(BELL, app.getContentResolver().openInputStream(notification).readAllBytes());
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, column(notification, RELATIVE_PATH));

        pick(2, ALARM);
        assertEquals(ACTION_ERROR, awaitServiceResult());
    }

    @Test
    public void refusals() throws Exception
    {
        savePlaylist();
        // Row 3 is the live stream, refused with a toast before any service start.
        pick(3, NOTIFICATION);
        assertEquals("A live stream can't be set as notification sound.", getTextOfLatestToast());

        // The menu is opened while the phone type is still the default, so it still offers
        // ringtone; the type changes before the click, so the check made at click time sees no
        // phone.
        ListView menu = openMenu(0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(menu, RINGTONE);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), getTextOfLatestToast());
        // Reopened with no phone, the menu has four items, one fewer.
        assertEquals(4, openMenu(0).getCount()); // no "Set as ringtone"

        // With storage unmounted, even the asset row is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, ALARM);
        assertEquals("Unable to set the alarm sound: shared storage is not available.", getTextOfLatestToast());

        // Drains every recorded service start; none may be SetRingtoneService, proving each
        // refusal stopped before the service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void permissionResults() throws Exception
    {
        setCanWriteSettings(false);
        activity = StartApp.launch(null).get();
        pick(0, ALARM);
        // Negative on the rationale asks for nothing more.
        clickRationale(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(0, ALARM);
        clickRationale(AlertDialog.BUTTON_POSITIVE);
        // RESULT_OK from the settings screen while the switch is still off leads to no storage
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        setCanWriteSettings(true);
        pick(0, ALARM);
        // A denial ends that attempt; no service result is expected from it.
        answer(PERMISSION_DENIED);
        // With this flag set, the next pick shows the storage rationale first, and its negative
        // button again asks nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(0, ALARM);
        clickRationale(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(0, ALARM);
        clickRationale(AlertDialog.BUTTON_POSITIVE);
        answer(PERMISSION_GRANTED);

        assertEquals(ACTION_RINGTONE_SET, awaitServiceResult());
        // Exactly one broadcast came: the denial and the refusals before it sent none.
        assertEquals(List.of(), results);
        assertEquals(Environment.DIRECTORY_ALARMS, column(getActualDefaultRingtoneUri(app, TYPE_ALARM), RELATIVE_PATH));
    }
}
