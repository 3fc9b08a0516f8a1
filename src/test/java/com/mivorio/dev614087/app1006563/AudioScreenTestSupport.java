/*
 * A JUnit rule that plays the host's part for Robolectric tests of audio screens. Building the
 * rule binds a real AudioService at once. After that, start and recreate set controller and
 * activity, and every helper that acts on the screen ends with idle(), so the test reads state
 * only once the main looper and every started service have settled. Both view helpers and menu
 * helpers need start to have been called first. Intents for IntentServices can be served by
 * instances the test puts in services, and intents for other services are collected in notRun for
 * assertions.
 */
package com.mivorio.dev614087.app1006563;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for an audio screen, since Robolectric runs no service by itself: a real
 * AudioService answers bindService, and every intent the screen starts is handed to a real service
 * (AudioService.onStartCommand, an IntentService's onHandleIntent on the calling thread). idle()
 * repeats that and the main looper until nothing is left. MediaPlayer gives every source 10 s, and
 * external storage is mounted.
 */
class AudioScreenTestSupport<T extends Activity> extends ExternalResource {
    /**
     * Package prefix on which action and extra names are built.
     */
    static final String P = "com.mivorio.dev614087.app1006563.";

    /**
     * Runs when the rule instance is built, so the player timing and the bind answer are in place
     * before the screen starts.
     */
    final AudioService audioService = bindAudioService();
    /** IntentServices the test makes itself (e.g. with other resources); others are built plainly. */
    final Map<Class<?>, Supplier<? extends IntentService>> services = new HashMap<>();
    /** Intents of services this class does not run (e.g. AudioCacheService). */
    final List<Intent> notRun = new ArrayList<>();
    /**
     * Set by start and replaced by recreate; after() reads it to close the screen.
     */
    ActivityController<? extends T> controller;
    T activity;
    /**
     * Start ids given to AudioService, counting up from 1 over the whole rule.
     */
    private int startId;

    AudioScreenTestSupport() {
        // Mounted so code that checks the external storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Registers a created AudioService as the answer to bindService, as Android would. */
    static AudioService bindAudioService() {
        // Set before the service is built, so players made from here on get this timing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The binder from onBind(null) is registered for the AudioService component, so every
        // bindService to it reaches this one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        return service;
    }

    /** Starts the screen as the launcher does; extras (may be null) go into the launch intent. */
    T start(Class<? extends T> type, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the screen through create, start, resume and visible; the idle then serves
        // any services started on the way.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * A configuration change: the screen is destroyed and created again with its saved state. The
     * managed dialogs with these ids were showing: Android shows them again (onCreateDialog and
     * onPrepareDialog run), which Robolectric leaves out.
     */
    T recreate(int... showingDialogs) {
        controller.recreate();
        activity = controller.get();
        // Dialogs are shown again only after recreate, in the order of the ids given.
        for (int id : showingDialogs) {
            activity.showDialog(id);
        }
        idle();
        return activity;
    }

    /**
     * Asks for a row's track info and rotates before the lookup ends, while the screen's manager
     * is still loading the list (its status is LOADING): the screen comes back without a list and
     * shows the progress dialog (3) again. Returns once a track-info dialog follows it.
     */
    T rotateDuringTrackInfo(int position, Class<? extends IntentService> manager) throws Exception {
        // A do-nothing executor drops the AsyncTask, so the track-info lookup cannot finish before
        // the rotation; the override is cleared right after.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(position, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(null);
        Method setStatus = manager.getDeclaredMethod("setStatus", PlaylistStatus.class);
        setStatus.setAccessible(true);
        // setStatus is private, so it is called by reflection, on a newly created instance of the
        // given manager.
        setStatus.invoke(Robolectric.buildIntentService(manager).create().get(), PlaylistStatus.LOADING);
        recreate(3);
        // Polls, because the lookup now runs off the main thread.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return activity;
    }

    /** After each test, closes the screen as Android does, so its receivers (in the LocalBroadcastManager singleton) go too. */
    @Override
    protected void after() {
        // controller stays null when start was never called.
        if (controller != null) {
            // Same close order as Android: pause, stop, destroy.
            controller.pause().stop().destroy();
        }
    }

    void idle() {
        for (Intent intent; ; ) {
            // The looper goes first, because work it runs may start services; handling a service
            // may post or start more, so the loop ends only when both are empty.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) {
                return;
            }
            Class<?> type;
            try {
                // The class is resolved from the explicit component of the started intent.
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type == AudioService.class) {
                // Every AudioService intent goes to the one bound instance, each with the next
                // start id.
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // A supplier in services lets the test hand over its own IntentService; the intent
                // is handled on this thread and the service destroyed either way.
                Supplier<? extends IntentService> made = services.get(type);
                (made != null ? IntentServiceController.of(made.get(), intent)
                        : Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent))
                        .create().handleIntent().destroy();
            } else {
                // Kept for the test to inspect; nothing runs them.
                notRun.add(intent);
            }
        }
    }

    /** Idles until the condition holds (work on other threads, e.g. an AsyncTask), for up to 10 s. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; the 10 ms sleep between rounds gives other threads room
        // to finish their work.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView makes its row views only during layout, so without a fixed 480 x 800 pass
        // it has no children; only rows that fit in those 800 pixels count.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The rows shown, each as "title|description", a "*" before a bold (current) title. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            TextView description = list.getChildAt(i).findViewById(R.id.row_description);
            // A null typeface counts as not bold, as does any style other than exactly BOLD (bold
            // italic, for example).
            boolean bold = title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
            rows.add((bold ? "*" : "") + title.getText() + "|" + description.getText());
        }
        return rows;
    }

    void tapRow(int position) {
        // The position must be a row laid out within the 800-pixel pass, or no view holder is
        // found.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Long-presses a row and picks the context menu entry with the title's string. */
    void contextItem(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Asks the row view to fill the menu as a long press would, through the row's context-menu
        // listener.
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the text of the CharSequence title, whether it is plain or
            // styled.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** The options menu item, or null when the screen does not offer it (submenus included). */
    MenuItem menuItem(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The shadow has no options menu until the screen has built one.
        return menu != null ? menu.findItem(id) : null;
    }

    void menu(int id) {
        MenuItem item = menuItem(id);
        if (item == null) {
            // The resource entry name makes the failure message readable.
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
        }
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** The text of a view in the dialog shown last; null when the view is hidden. */
    static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // The dialog must contain the view; only its visibility decides between text and null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Resources whose string arrays with these ids are replaced: a screen with another playlist. */
    static Resources withArrays(Resources base, final Map<Integer, String[]> arrays) {
        // Only getStringArray is overridden, and ids missing from the map fall through to base.
        Resources resources = new Resources(Resources.class.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        // Pointing at base's implementation makes every other lookup (strings, layouts, drawables)
        // answer exactly as base does.
        resources.setImpl(base.getImpl());
        return resources;
    }

    /** Makes MediaMetadataRetriever find these tags in the shipped asset (the host's part). */
    static void tagAsset(String path, String artist, String album, String year) throws IOException {
        long offset;
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            // Only the asset's start offset inside the package file is kept; the descriptor is
            // closed at once.
            offset = afd.getStartOffset();
        }
        // Every file descriptor source becomes "asset@" plus its start offset, so an asset that
        // begins at offset 1024 (for example) is keyed "asset@1024" both here and when the code
        // opens it. The transform stays in effect for all descriptors.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
