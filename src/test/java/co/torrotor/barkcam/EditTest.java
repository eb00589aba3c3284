/*
 * Robolectric tests with native graphics for ImagePreviewActivity, the preview and edit screen.
 * Before each test a red 64 by 48 JPEG is written to files/pictures. A loopback HTTP server serves
 * sticker files from stubs/stickers and counts requests for the sticker list. Helpers open the
 * photo in edit mode, select tabs, tap list rows and save through the confirm dialog, and every
 * started controller is kept in screens so tearDown can destroy it. Images and sticker data arrive
 * from background work, so waits go through Device.idleUntil via await.
 */
package co.torrotor.barkcam;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import co.torrotor.barkcam.activity.ImagePreviewActivity;
import co.torrotor.barkcam.adapter.LocalClipartAdapter;
import co.torrotor.barkcam.util.EditImageUtil.Filter;
import co.torrotor.barkcam.util.stickers.StickerManager;
import co.torrotor.barkcam.view.ClipartView;
import co.torrotor.barkcam.view.MemeEditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static co.torrotor.barkcam.Device.idleUntil;
import static co.torrotor.barkcam.Device.settle;
import static co.torrotor.barkcam.activity.ImagePreviewActivity.EXTRA_PATH;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen, jobs 10-15, then rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {
    /** Requests for the sticker list. */
    private static final AtomicInteger calls = new AtomicInteger();
    /**
     * Set on the test thread and read by the server's handler thread, hence volatile. When true,
     * every request is answered with 500.
     */
    private static volatile boolean failApi;
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Rewritten before every test, so earlier edits never carry over.
     */
    private File photo;
    /**
     * The screen from the latest start; v reads its views from it.
     */
    private ImagePreviewActivity a;

    /** Serves stubs/stickers where the build points the app (barkcam.stickers.* in pom.xml). */
    @BeforeClass
    public static void serveStickers() throws Exception {
        // Bound to loopback only on fixed port 8089. A backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", ex -> {
            // The request path is resolved under stubs/stickers relative to the working directory.
            File file = new File("stubs/stickers", ex.getRequestURI().getPath());
            // Only the list file counts as a call; image requests are served without counting.
            if (file.getName().equals("stickers.txt")) {
                calls.incrementAndGet();
            }
            if (failApi || !file.isFile()) {
                // A length of -1 sends headers with no body: 500 while failApi is set, otherwise
                // 404 for a missing file.
                ex.sendResponseHeaders(failApi ? 500 : 404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                // The declared length is the exact file size, so the body is sent with a fixed
                // length.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Both are static and outlive each test, so they are reset here.
        calls.set(0);
        failApi = false;
        photo = new File(app.getFilesDir(), "pictures/photo.jpg");
        photo.getParentFile().mkdirs();
        // A solid red image makes isRed hold on the unfiltered picture and lets colour changes
        // show after a filter.
        Files.write(photo.toPath(), Device.jpeg(64, 48, Color.RED));
    }

    /** Closing the screens also empties the clipart registry. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Each screen is stepped through pause, stop and destroy in that order.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void filters() {
        editor();
        tab(1);
        RecyclerView filters = v(R.id.filters);
        assertTrue(filters.isShown());
        // The filter tab is expected to list 8 filters.
        assertEquals(8, filters.getAdapter().getItemCount());
        ImageView image = v(R.id.image);
        Drawable plain = image.getDrawable();
        assertTrue(isRed(pixel(plain)));

        // The row position is the filter's enum ordinal, so adapter order must match Filter
        // declaration order.
        View grayscale = row(filters, Filter.EFFECT_DOGS_EYE_VIEW.ordinal());
        grayscale.performClick();
        Drawable grey = loaded(image, plain);
        int c = pixel(grey);
        // Grey means the channels differ by less than 4 and red is below 150. For example,
        // 0x5A5A5A passes and pure red fails.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.green(c)) < 4
                && Math.abs(Color.green(c) - Color.blue(c)) < 4 && Color.red(c) < 150);
        // Tapping the filter already applied must leave the same drawable instance in place, with
        // no reload.
        grayscale.performClick();
        settle();
        assertSame(grey, image.getDrawable());

        // A GPU filter: the stand-in hands the picture back unfiltered.
        row(filters, Filter.EFFECT_VINTAGE_PUP.ordinal()).performClick();
        assertTrue(isRed(pixel(loaded(image, grey))));
    }

    @Test
    public void stickers() {
        editor();
        assertTrue(v(R.id.clipart_root).isShown());
        ViewPager packs = v(R.id.pack_pager);
        ViewPager list = v(R.id.clipart_list);
        await(() -> packs.getAdapter() != null);
        settle();
        // Both pagers hold one page per pack, so both counts are expected to be 2.
        assertEquals(2, packs.getAdapter().getCount());
        assertEquals(2, list.getAdapter().getCount());
        String names = "";
        for (TextView name : find(packs, TextView.class)) {
            // Each name is followed by a comma, so "Dogs," only matches a whole name at its end.
            names += name.getText() + ",";
        }
        assertTrue(names, names.contains("Dogs,") && names.contains("Hats,"));

        View up = v(R.id.icon_up);
        View down = v(R.id.icon_down);
        assertFalse(up.isShown());
        // The down arrow moves both pagers together to the second pack; up shows and down hides
        // there.
        down.performClick();
        settle();
        assertEquals(1, packs.getCurrentItem());
        assertEquals(1, list.getCurrentItem());
        assertTrue(up.isShown() && !down.isShown());

        for (RecyclerView page : find(list, RecyclerView.class)) {
            // ViewPager lays its pages side by side, so the page whose left edge equals the pager
            // width is the second page, Hats.
            if (page.getLeft() == list.getWidth()) {
                // Row 1 of the Hats page is its second sticker, hats/2.png.
                row(page, 1).performClick();
            }
        }
        // A new clipart is added as the last child of the image frame.
        ImageView sticker = last().findViewById(R.id.image);
        await(() -> sticker.getDrawable() != null);
        assertEquals(96, ((BitmapDrawable) sticker.getDrawable()).getBitmap().getWidth());
        // The base address comes from the barkcam.stickers.images system property, and each
        // sticker name is followed by a comma.
        assertEquals(System.getProperty("barkcam.stickers.images") + "/hats/2.png,",
                ClipartView.getStickerViewNames());

        up.performClick();
        settle();
        assertEquals(0, packs.getCurrentItem());
        assertEquals(0, list.getCurrentItem());
        assertTrue(!up.isShown() && down.isShown());

        assertNotNull(StickerManager.INSTANCE.getCachedResponse());
        assertFalse(StickerManager.INSTANCE.isCacheExpired());
        // One fetch so far. The second editor below must reuse the cached response and leave the
        // count at 1.
        assertEquals(1, calls.get());
        editor();
        assertEquals(2, ((ViewPager) v(R.id.pack_pager)).getAdapter().getCount());
        assertEquals(1, calls.get());
    }

    @Test
    public void speechBubbles() {
        editor();
        tab(2);
        row(v(R.id.speech_bubbles), 0).performClick();
        settle();
        ClipartView bubble = (ClipartView) last();
        assertEquals(a.getString(R.string.speech_bubble_default),
                find(bubble, EditText.class).get(0).getText().toString());

        View image = bubble.findViewById(R.id.image);
        // Dragging from (5,5) to (100,200) moves the bubble by 95 and 195. The y check subtracts
        // the frame's top on screen, so the bubble position is taken relative to the frame.
        image.dispatchTouchEvent(touch(ACTION_DOWN, 5, 5));
        image.dispatchTouchEvent(touch(ACTION_MOVE, 100, 200));
        int[] frame = new int[2];
        v(R.id.image_frame).getLocationOnScreen(frame);
        assertEquals(95f, bubble.getX(), 0.5f);
        assertEquals(195f - frame[1], bubble.getY(), 0.5f);

        View scale = bubble.findViewById(R.id.scale);
        assertTrue(scale.isShown());
        // Dragging the scale handle is expected to scale evenly above 1 and to rotate by a
        // positive angle.
        scale.dispatchTouchEvent(touch(ACTION_MOVE, 20, 20));
        assertTrue(bubble.getScaleX() > 1f && bubble.getScaleY() == bubble.getScaleX());
        assertTrue(bubble.getRotation() > 0f);

        bubble.findViewById(R.id.delete).performClick();
        assertNull(bubble.getParent());
    }

    @Test
    public void memeText() {
        editor();
        tab(3);
        // The meme tab is expected to add two meme text fields to the frame.
        List<MemeEditText> memes = find(v(R.id.image_frame), MemeEditText.class);
        assertEquals(2, memes.size());
        RecyclerView colors = v(R.id.meme_colors);
        // red_drawable sets the colour on both fields. circle then leaves that colour and sets
        // curve types 3 and 2, square sets 0 and 1, and cross removes both fields.
        meme(colors, R.drawable.red_drawable);
        meme(colors, R.drawable.circle);
        for (MemeEditText text : memes) {
            assertEquals(R.drawable.red_drawable, text.getColorResource());
        }
        assertEquals(3, memes.get(0).getTextCurveType());
        assertEquals(2, memes.get(1).getTextCurveType());
        meme(colors, R.drawable.square);
        assertEquals(0, memes.get(0).getTextCurveType());
        assertEquals(1, memes.get(1).getTextCurveType());
        meme(colors, R.drawable.cross);
        assertTrue(find(v(R.id.image_frame), MemeEditText.class).isEmpty());
    }

    @Test
    public void backDropsEditsAndSaveStoresTheFlattenedPicture() throws Exception {
        editor();
        ViewGroup frame = v(R.id.image_frame);
        tab(2);
        row(v(R.id.speech_bubbles), 0).performClick();
        tab(3);
        // One image plus one bubble plus two meme fields makes 4 children.
        assertEquals(4, frame.getChildCount());
        // Back in edit mode discards the edits and returns to preview instead of closing, leaving
        // only the image.
        a.onBackPressed();
        settle();
        assertFalse(a.isFinishing());
        assertTrue(v(R.id.preview_controls).isShown());
        assertFalse(v(R.id.edit_controls).isShown());
        assertEquals(1, frame.getChildCount());

        v(R.id.edit).performClick();
        tab(2);
        row(v(R.id.speech_bubbles), 0).performClick();
        File saved = save();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(ImagePreviewActivity.RESULT_CODE_IMAGE_CREATED, shadow.getResultCode());
        assertEquals(saved.getPath(), shadow.getResultIntent().getStringExtra(EXTRA_PATH));
        Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(saved));
        // The saved file is the flattened frame, so its size equals the frame's size and its
        // corner keeps the photo's red.
        assertEquals(frame.getWidth(), picture.getWidth());
        assertEquals(frame.getHeight(), picture.getHeight());
        assertTrue(isRed(picture.getPixel(2, 2)));
        // One copy is also expected in the public Pictures/BarkCam folder.
        assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BarkCam").listFiles().length);
    }

    @Test
    public void sharedPicture() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A shared picture opens straight in edit mode.
        start(share());
        assertTrue(v(R.id.edit_controls).isShown());
        assertFalse(v(R.id.preview_controls).isShown());
        ImageView image = v(R.id.image);
        await(() -> image.getDrawable() != null);

        File saved = save();
        // For a shared picture, saving starts a new preview of the saved file rather than
        // returning a result.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(saved.getPath(), next.getStringExtra(EXTRA_PATH));
    }

    @Test
    public void sharedPictureWithoutPermissionAsksAndClosesOnDenial() {
        // Without the read permission the screen asks for it and stays open until the answer
        // comes.
        start(share());
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        assertFalse(a.isFinishing());
        a.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharedPictureOpensWhenPermissionIsGrantedAfterRotation() {
        start(share());
        int request = shadowOf(a).getLastRequestedPermission().requestCode;
        // recreate stands for a rotation. The grant is then delivered to the new instance with the
        // request code the old instance used.
        screens.get(0).recreate();
        a = (ImagePreviewActivity) screens.get(0).get();
        a.onRequestPermissionsResult(request, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(v(R.id.edit_controls).isShown());
        ImageView image = v(R.id.image);
        await(() -> image.getDrawable() != null);
    }

    @Test
    public void expiredStickerCacheIsFetchedAgain() {
        // A cached response with a timestamp 25 hours old is seeded so that the cache reads as
        // expired.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("KEY_RESPONSE_CACHE", "{\"packs\":[{\"pack_name\":\"Old\"}]}")
                .putLong("KEY_TIMESTAMP", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25))
                .commit();
        assertTrue(StickerManager.INSTANCE.isCacheExpired());
        editor();
        ViewPager packs = v(R.id.pack_pager);
        await(() -> packs.getAdapter() != null);
        // Two packs come from the server, not the single Old pack from the stale cache, after
        // exactly one fetch.
        assertEquals(2, packs.getAdapter().getCount());
        assertEquals(1, calls.get());
        assertFalse(StickerManager.INSTANCE.isCacheExpired());
    }

    @Test
    public void failedStickerFetchLeavesTheStickerTabEmpty() {
        // Every request now returns 500, so the single fetch fails.
        failApi = true;
        editor();
        await(() -> calls.get() == 1);
        settle();
        // After a failed fetch no adapter is set and nothing is cached.
        assertNull(((ViewPager) v(R.id.pack_pager)).getAdapter());
        assertNull(((ViewPager) v(R.id.clipart_list)).getAdapter());
        assertNull(StickerManager.INSTANCE.getCachedResponse());
    }

    private void start(Intent intent) {
        // setup runs create, start and resume; the 500 ms settle then lets posted start-up work
        // run.
        ActivityController<ImagePreviewActivity> screen =
                Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup();
        screens.add(screen);
        a = screen.get();
        settle();
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private static void await(BooleanSupplier condition) {
        // Fails the test when the condition is still false after idleUntil's 250 rounds.
        assertTrue(idleUntil(condition));
    }

    /** The photo's preview, switched to edit mode. */
    private void editor() {
        // Opens the test photo through EXTRA_PATH, waits for it to load, then switches to edit
        // mode.
        start(new Intent(app, ImagePreviewActivity.class).putExtra(EXTRA_PATH, photo.getPath()));
        ImageView image = v(R.id.image);
        await(() -> image.getDrawable() != null);
        v(R.id.edit).performClick();
        settle();
    }

    private Intent share() {
        // An ACTION_SEND intent carrying the photo's file URI, as another app would share it.
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
    }

    private void tab(int index) {
        ((TabLayout) v(R.id.tab_layout)).getTabAt(index).select();
        settle();
    }

    /** The list's row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the list is
        // scrolled first and then polled.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void meme(RecyclerView colors, int resource) {
        int position = 0;
        // Linear search of MEME_COLORS; the index is the adapter position. A resource that is not
        // in the array runs past its end and throws.
        while (LocalClipartAdapter.MEME_COLORS[position] != resource) {
            position++;
        }
        row(colors, position).performClick();
    }

    private View last() {
        ViewGroup frame = v(R.id.image_frame);
        // The frame's newest child, which is the clipart added last.
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    /** Saves through the toolbar's action and its confirm dialog; gives the new private file. */
    private File save() {
        // performIdentifierAction returns false when the menu does not handle the id, which fails
        // the assertion.
        assertTrue(((Toolbar) v(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0));
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Saving closes the screen, so finishing marks the point where the file is written.
        await(a::isFinishing);
        // Every file other than the source photo is new output, and exactly one is expected.
        File[] saved = photo.getParentFile().listFiles((dir, name) -> !name.equals("photo.jpg"));
        assertEquals(1, saved.length);
        return saved[0];
    }

    /** Waits for Picasso to replace the drawable. */
    private static Drawable loaded(ImageView image, Drawable old) {
        // Compares by identity, so even a freshly loaded drawable with the same pixels counts as
        // loaded.
        await(() -> image.getDrawable() != null && image.getDrawable() != old);
        return image.getDrawable();
    }

    private static int pixel(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Samples the centre pixel, (32,24) for the 64 by 48 photo. A drawable that is not a
        // BitmapDrawable throws.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean isRed(int color) {
        // Loose bounds absorb JPEG and filter drift: red above 200, green below 60, and blue is
        // not checked.
        return Color.red(color) > 200 && Color.green(color) < 60;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down and event times are 0 and meta state is 0; only the action and position matter to
        // these tests.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Depth-first search that includes the start view itself, with results in child order.
     */
    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
