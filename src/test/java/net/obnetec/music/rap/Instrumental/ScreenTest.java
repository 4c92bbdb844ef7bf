/*
 * Runs each player screen class through the same end-to-end tests, parameterized by activity
 * class. startScreen serves every PLAYLIST row's M3U and a stats page from a LoopbackServer, and
 * makes the media player shadow report a fixed duration. It then binds AudioService, launches the
 * activity from a launcher intent and waits until the expanded list is shown. Robolectric does not
 * run started services by itself, so until drives the main looper and creates and starts each
 * requested service while it polls a condition. The remaining helpers find rows by title, open
 * their context menus and read views of the latest dialog.
 */
package net.obnetec.music.rap.Instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each player screen as its launcher starts it, through its views, menus and the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audioplayer_1585137982_7017bb80e8.class}, {Audioplayer_1585138394_d00a0dbef9.class},
                {Audioplayer_1585138805_5312c2a69d.class}, {Audioplayer_1585139299_30be8b6cc3.class},
                {Audioplayer_1585139774_ada2318e18.class}});
    }

    /**
     * Two relative entries; each screen's list row is expected to expand into the rows "Mix One"
     * and "Mix Two".
     */
    static final String M3U = "#EXTM3U\n#EXTINF:60,Mix One\nmix/one.mp3\n#EXTINF:60,Mix Two\nmix/two.mp3\n";
    /**
     * Fields in the order MetadataFetchTask parses; the bitrate 128 and the title "Live Song" are
     * checked in the live stream test.
     */
    static final String STATS = "<html><body>5,1,10,100,7,128,Live Song</body></html>";

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by class name, so each service is created once and receives every later
     * start command; AudioService is put in first so it is not created a second time.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private LoopbackServer server;
    private ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * Read from the screen's resource arrays by name; index i refers to the same track in all
     * three.
     */
    private String[] files, titles, types;

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void startScreen() throws Exception {
        server = new LoopbackServer();
        files = array("_track_files");
        titles = array("_track_titles");
        types = array("_track_types");
        int rows = files.length;
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("PLAYLIST")) {
                server.serve(java.net.URI.create(files[i]).getPath(), "audio/x-mpegurl", M3U);
                // The served list has two entries in place of the one row, so each PLAYLIST row
                // adds one: five rows with one list give 6.
                rows += 1;
            }
        }
        server.serve("/7.html", "text/html", STATS);
        // Every data source reports a 60000 ms duration with no preparation delay, so playback can
        // be prepared from any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Descriptor sources become keyed by their offset alone, which lets the asset test
        // register metadata with a null descriptor and just the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        // Binding returns this controller's binder, so the activity talks to the same AudioService
        // instance the test created.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        // Copied into a final local so the lambda can capture it.
        int expected = rows;
        until(() -> rowTitles().size() == expected);
    }

    @After
    public void stop() {
        // Stopping the screen unregisters its receivers, so a broadcast its threads send late reaches no later test.
        controller.pause().stop().destroy();
        server.close();
    }

    @Test
    public void playlistShowsItsRowsExpandedFromTheServer() {
        List<String> shown = new ArrayList<>();
        for (TextView title : rowTitles()) {
            shown.add(title.getText().toString());
        }
        // The two fetched entries and the first resource row must all be shown.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Mix One", "Mix Two", titles[0])));
    }

    @Test
    public void tapPlaysPausePausesNextAndPreviousMove() throws Exception {
        row(titles[0]).performClick();
        // The pause button becomes visible once playback has started; the title check proves the
        // tapped row is the one playing.
        until(() -> visible(R.id.pause) && text(R.id.track_title).equals(titles[0]));
        activity.findViewById(R.id.pause).performClick();
        until(() -> visible(R.id.play));
        activity.findViewById(R.id.next).performClick();
        until(() -> text(R.id.track_title).equals(titles[1]));
        activity.findViewById(R.id.prev).performClick();
        until(() -> text(R.id.track_title).equals(titles[0]));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAreKeptAfterARestart() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // recreate destroys and rebuilds the activity, so the checked items and indicator below
        // must come from saved state, not from the old instance.
        controller.recreate();
        activity = controller.get();
        until(() -> rowTitles().size() > 0);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The first entry listed under the screen's asset folder gives the playlist subfolder;
        // files[0] is opened there only to learn its start offset.
        String folder = screen.getSimpleName() + "/" + app.getAssets().list(screen.getSimpleName())[0].split("/")[0] + "/";
        long offset = app.getAssets().openFd(folder + files[0]).getStartOffset();
        // The null descriptor and zero length match the transform set in startScreen, which keys
        // sources by offset only.
        DataSource asset = DataSource.toDataSource(null, offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "MC Test");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        contextMenu(titles[0], R.string.audio_context_menu_track_info);
        until(() -> dialogText(R.id.artist_text).equals("MC Test"));
        assertEquals("1994", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetIsShownAfterARotationWhileThePlaylistReloads() throws Exception {
        contextMenu(titles[0], R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // Android restores the managed progress dialog here; Robolectric's shadow keeps its dialogs apart, so show it.
        activity.showDialog(3);
        until(() -> dialogText(R.id.title_text).equals(titles[0]));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        contextMenu(titles[indexOf("LIVE_STREAM")], R.string.audio_context_menu_track_info);
        // Polls until the shoutcast text shows the bitrate from the served stats, formatted with
        // the app's own string.
        until(() -> dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
    }

    @Test
    public void ringtoneAsksForWriteSettingsAndStorageThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED denies the write-settings app op, so the screen must first ask for it.
        canWriteSettings(false);
        contextMenu(titles[0], R.string.audio_context_menu_ringtone);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is expected to open the system write-settings screen for a result;
        // granting the op and returning RESULT_OK lets the flow move on to the storage permission.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertTrue(Arrays.equals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(storage);
        // The result is fed back with the request code the activity used, otherwise it could not
        // match its own request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void shareSendsTheTrackUrl() throws Exception {
        // Every screen must have a REMOTE_FILE row; indexOf returns -1 if it is missing, and
        // titles[-1] then throws.
        int remote = indexOf("REMOTE_FILE");
        contextMenu(titles[remote], R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(files[remote]));
    }

    @Test
    public void liveStreamAsRingtoneIsRefusedWithAToast() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(titles[indexOf("LIVE_STREAM")], R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Refusing a live stream must happen before any service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String[] array(String suffix) {
        // getIdentifier returns 0 when the screen has no such array, and getStringArray then
        // throws.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", app.getPackageName()));
    }

    private int indexOf(String type) {
        return Arrays.asList(types).indexOf(type);
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the main looper and the services the app starts until done holds (at most 5 s). */
    private void until(BooleanSupplier done) throws Exception {
        // Up to 500 rounds with a 10 ms sleep, so the wait lasts about five seconds plus the work
        // done in each round.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service start the app has requested so far; a service created here is
            // reused for later intents, and startCommand gets the round number as its start id.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                services.get(name).withIntent(next).startCommand(0, i);
            }
            Thread.sleep(10);
        }
        // Checked once more after the loop so a timeout fails with this message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    List<TextView> rowTitles() {
        List<TextView> found = new ArrayList<>();
        collectTitles(activity.findViewById(R.id.recycler), found);
        return found;
    }

    /**
     * Depth-first over the whole view tree; titles are collected in child order, and a title
     * view's own children are not searched.
     */
    private static void collectTitles(View view, List<TextView> found) {
        if (view.getId() == R.id.title_text) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private View row(String title) {
        for (TextView text : rowTitles()) {
            if (text.getText().toString().equals(title)) {
                View row = text;
                // Walks up from the title to the first ancestor with a click listener, which is
                // the row that takes taps and long presses.
                while (!row.hasOnClickListeners()) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Long-presses the row and picks the context menu item with that text. */
    private void contextMenu(String title, int itemText) {
        row(title).performLongClick();
        // The long press is expected to show an AlertDialog list; the item is chosen by its text,
        // so the order of items does not matter.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(itemText))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context menu item " + activity.getString(itemText));
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog or view exists yet, so until can keep polling
        // instead of throwing.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
