/*
 * Drives the ringtone, notification and alarm actions of the Audio298702 activity's track context
 * menu under Robolectric, and checks what reaches the system: the copied file, its media row and
 * the default-sound setting. Each test picks an item through choose, where the group selects the
 * sound type and the row selects the track. It then steers the permission flow through the
 * shadowed app-op, the rationale dialogs and permission answers. Finally ServiceHost runs the
 * started SetRingtoneService until its RINGTONE_SET or ERROR broadcast shows up. setUp must mount
 * storage before the activity starts.
 */
package com.evnotro.sebnemferahsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.evnotro.sebnemferahsongs.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound from the track context menu (#7). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The only runtime permission the activity asks for. Every permission answer in these tests
     * carries it alone.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered as Robolectric's instrumentation shadow, it hands started intents to their
     * services and idles the loopers, so the copy done by SetRingtoneService actually runs.
     */
    private final ServiceHost host = ServiceHost.get();
    private Audio298702 activity;

    @Before
    public void setUp() throws Exception {
        // A mounted state is needed for the copy. MEDIA_REMOVED is used in
        // refusedTracksGiveTheirToasts to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // as on a device, the public folders are under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(getExternalStorageDirectory().toPath());
        // setup runs the activity through create, start and resume. The following host.run handles
        // any service intents from startup until the main looper is idle, so each test begins with
        // nothing pending.
        activity = Robolectric.buildActivity(Audio298702.class).setup().get();
        host.run();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package. MODE_ERRORED is how a refused
     * write-settings permission looks to the activity.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Builds a menu item whose id is the row and whose group is the action, then calls
     * onContextItemSelected directly. Groups 1, 2 and 3 are ringtone, notification and alarm, as
     * the assertions below show.
     */
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Delivers a permission result for the storage permission under the given request code. The
     * activity acts on it only while it has a matching pending request.
     */
    private void answer(int requestCode, int result) {
        activity.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{result});
    }

    /**
     * Returns the first sent broadcast with this action, or null. It serves both as the wait
     * condition and as the check that a broadcast was never sent.
     */
    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for RINGTONE_SET: the type's default sound is the track, copied into the public folder. */
    private void assertSet(int type, String folder, String flag) throws Exception {
        host.runUntil(() -> broadcast(BROADCAST_RINGTONE_SET) != null);
        // The system default for the type must now point at a media row whose content is the bytes
        // of the row 0 asset.
        Uri set = getActualDefaultRingtoneUri(app, type);
        byte[] track = app.getAssets().open("Audio298702/track1.wav").readAllBytes();
        assertArrayEquals(track, app.getContentResolver().openInputStream(set).readAllBytes());
        // The row's DATA column gives the copied file's path. Its parent must be the public folder
        // for the type, and the file must hold the same bytes as the asset.
        try (Cursor row = app.getContentResolver().query(set, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(getExternalStoragePublicDirectory(folder), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
        // Reads the first insert the resolver saw, so a test that sets two sounds must clear the
        // insert statements in between. The type's flag column, such as IS_ALARM, must be true.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(flag));
    }

    // Job 1: permissions granted, storage mounted: row 0 (local track1.wav) becomes the notification sound
    @Test
    public void localTrackBecomesNotificationSound() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        allowWriteSettings(true);
        choose(2, 0);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        // Setting the notification default must also write the same uri string into
        // Settings.System.NOTIFICATION_SOUND.
        assertEquals(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION).toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    // Groups 1 and 3 reach their own type, folder and setting.
    @Test
    public void ringtoneAndAlarmGoToTheirOwnFolderAndSetting() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        choose(3, 0);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);
        // Both the broadcasts and the inserts are cleared. Otherwise the second assertSet would
        // see the alarm's RINGTONE_SET at once and read the alarm's insert at index 0.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app.getContentResolver()).getInsertStatements().clear();
        choose(1, 0);
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE);
    }

    // A failed copy broadcasts ERROR with its message and sets nothing.
    @Test
    public void missingAssetBroadcastsError() throws Exception {
        // Starts the service directly, skipping the menu and permission flow, with a local item
        // whose file is not in the Audio298702 asset folder. The copy therefore fails.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(EXTRA_AUDIO_ITEM, new AudioItem("gone.wav", "Gone", "", AudioItem.Source.LOCAL))
                .putExtra(EXTRA_AUDIO_FOLDER, "Audio298702")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_ALARM);
        app.startService(intent);
        host.runUntil(() -> broadcast(BROADCAST_ERROR) != null);
        // The error message must name the missing file, and no sound of any type may have been
        // set.
        assertTrue(broadcast(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("gone.wav"));
        assertNull(broadcast(BROADCAST_RINGTONE_SET));
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    /** Clicks a button of the rationale dialog showing message. */
    private void click(int message, int button) {
        // Takes the latest dialog and checks that its message is the expected rationale before
        // clicking, so a test cannot answer the wrong prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // The click's effects are posted to the main looper. Idling it lets them run before the
        // test checks the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 2: without both permissions: rationale, write-settings screen, storage request, then the sound is set.
    @Test
    public void withoutPermissionsAsksForBothThenSets() throws Exception {
        allowWriteSettings(false);
        choose(2, 0);
        // The write-settings rationale comes first. Its OK button opens the system's
        // write-settings screen for result.
        click(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // The screen is opened for this app alone, through a package: uri.
        assertEquals("package:" + app.getPackageName(), screen.intent.getDataString());
        // The app-op is allowed before the result comes back, because the activity checks the
        // permission again on return.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The storage request carries the group number as its request code, 2 for the notification
        // here. The later answer must use the same code.
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(STORAGE);
        answer(2, PERMISSION_GRANTED);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
    }

    // A refusal at any step clears the pending request, so a later grant answer sets nothing.
    @Test
    public void refusalsClearThePendingRequest() throws Exception {
        choose(2, 0);
        // With write settings not refused and no rationale due, the notification choice goes
        // straight to the storage request, code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // After a denial the pending request is cleared. A stray grant for the same code then
        // starts no service.
        answer(2, PERMISSION_DENIED);
        answer(2, PERMISSION_GRANTED);
        assertNull(shadowOf(app).peekNextStartedService());

        // storage rationale: OK asks the system; Cancel clears
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(3, 0);
        click(R.string.file_save_permission_request, BUTTON_POSITIVE);
        // OK on the rationale sends the system request with the alarm group's code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        choose(3, 0);
        // Cancel on the rationale clears the pending request, so the following grant for code 3
        // sets nothing.
        click(R.string.file_save_permission_request, BUTTON_NEGATIVE);
        answer(3, PERMISSION_GRANTED);
        assertNull(shadowOf(app).peekNextStartedService());

        // back from the write-settings screen without the permission: no storage request, nothing set
        allowWriteSettings(false);
        choose(2, 0);
        click(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The last storage request is still the earlier code 3 one. Returning without write
        // settings sent no new request, and a grant for code 2 finds nothing pending.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(2, PERMISSION_GRANTED);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    // Job 3: each refusal shows its own toast and starts nothing.
    @Test
    public void refusedTracksGiveTheirToasts() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 2 is the live stream. Its refusal names the chosen type in the toast text.
        choose(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Row 7 is beyond the list, so the selected item cannot be found.
        choose(3, 7);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE marks a device without telephony, where the ringtone choice is refused
        // with its own message.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed the alarm choice is refused. Over all four refusals no service was
        // started.
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
