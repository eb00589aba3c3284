/*
 * Drives the main screen's picture drawer through real UI calls: toolbar actions, grid cell
 * clicks, dialog buttons and activity results handed back by hand. Pictures are seeded as JPEG
 * files in the pictures folder, and the grid's order is read back by reflection on its adapter.
 * Helpers share one lazily started MainActivity. openGallery must run before the grid or
 * gallery-toolbar helpers, and the drawer only slides while drawn is drawing frames. Before each
 * test, FileProvider's static cache is emptied so shared URIs resolve against this test's files.
 */
package co.torrotor.barkcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import co.torrotor.barkcam.activity.ImagePreviewActivity;
import co.torrotor.barkcam.activity.MainActivity;
import co.torrotor.barkcam.util.BitmapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The gallery drawer and the saved pictures: open, select and delete, import, preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.DeviceCamera.class)
public class GalleryTest {
    /**
     * Read before any test method runs, so every field below is built from this test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the gallery is expected to list and save into; tests compare saved files' parent
     * against it.
     */
    private final File pictures = new File(app.getFilesDir(), "pictures");
    /**
     * Null until main() starts the screen; a test that needs the activity controller assigns it
     * directly instead.
     */
    private MainActivity main;

    /** FileProvider keeps its folders for the process; here each test has its own. */
    @Before
    public void forgetFoldersOfEarlierTests() throws Exception {
        // The field is static, so it is read with a null receiver; without clearing it, an earlier
        // test's folder mapping would decide where shared URIs point.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Seeding 1000, 3000, then 2000 means the expected newest-first order follows the leading
     * numbers in the names, not the order the files were written. The .txt file in the same folder
     * must be left out of the grid.
     */
    @Test
    public void galleryActionListsNewestFirstUpAndBackCloseLinksOpenPages() throws Exception {
        File old = seed("1000_a.jpg"), newest = seed("3000_c.jpg"), mid = seed("2000_b.jpg");
        Files.write(new File(pictures, "4000_notes.txt").toPath(), "not a picture".getBytes());
        openGallery();
        assertEquals(List.of(newest.getPath(), mid.getPath(), old.getPath()), paths());
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        // Both the toolbar's up button and the back key are checked to close the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(drawer(false));
        openGallery();
        main.onBackPressed();
        assertTrue(drawer(false));

        TextView links = main.findViewById(R.id.text_tos_privacy);
        Spanned text = (Spanned) links.getText();
        Map<String, String> pages = new HashMap<>();
        // Each link span is clicked in turn, and the view intent it starts is recorded under the
        // span's visible text, so both the label and its address are checked together.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(links);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            pages.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), view.getDataString());
        }
        assertEquals(Map.of("Terms of Service", "https://company.example/terms-of-service",
                "Privacy Policy", "https://company.example/privacy-policy"), pages);
    }

    /**
     * Worked case: the grid shows 3000, 2000, 1000. A long press on cell 0 selects 3000, a tap on
     * cell 1 adds 2000, and two taps on cell 2 select and then unselect 1000. Two pictures remain
     * selected, so the dialog counts 2 and only 1000.jpg survives.
     */
    @Test
    public void longPressSelectsTapsToggleDeleteAsksWithCountUpClears() throws Exception {
        File a = seed("1000.jpg"), b = seed("2000.jpg"), c = seed("3000.jpg");
        openGallery();
        cell(0).performLongClick();
        cell(1).performClick();
        cell(2).performClick();
        cell(2).performClick();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar_gallery)).getMenu();
        // Settled before reading visibility so the menu change made by the selection has been
        // applied.
        Device.settle();
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        menu.performIdentifierAction(R.id.action_delete, 0);
        assertEquals("Delete 2 pictures?", confirm());
        assertFalse(c.exists() || b.exists());
        assertEquals(List.of(a.getPath()), paths());

        cell(0).performLongClick();
        Device.settle();
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Twenty frames are drawn after up is pressed so the drawer has time to close if up
        // wrongly did so. Up must clear the selection and hide delete while the drawer stays open.
        int[] frames = {0};
        drawn(() -> ++frames[0] == 20);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        assertTrue(drawer(true));
    }

    /**
     * The crop helper checks the sizes and order; this test only adds that the picked file's URI
     * becomes the crop's source.
     */
    @Test
    public void importedPictureIsCroppedScaledTurnedUprightAndListedFirst() throws Exception {
        seed("1000.jpg");
        Uri picked = Uri.fromFile(new File(app.getCacheDir(), "dog.jpg"));
        // A 50 x 50 JPEG is written where the picked URI points, so the import has real picture
        // data to read.
        Files.write(Paths.get(picked.getPath()), Device.jpeg(50, 50, Color.RED));
        Intent pick = chooseInImportDialog(1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, crop());
    }

    @Test
    public void takenPhotoIsCroppedScaledTurnedUprightAndListedFirst() throws Exception {
        Intent photo = takePhotoInImportDialog();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The camera app writes into a URI it does not own, so the intent has to carry the write
        // grant.
        assertNotEquals(0, photo.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        byte[] jpeg = Device.jpeg(50, 50, Color.RED);
        // Writes the photo where the camera would, at the intent's output URI. The crop helper
        // then reads its source back to prove the crop starts from exactly these bytes.
        try (OutputStream out = app.getContentResolver().openOutputStream(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg);
        }
        shadowOf(main).receiveResult(photo, Activity.RESULT_OK, null);
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(crop().getPath())));
    }

    @Test
    public void photoTakenAfterTheScreenWasRebuiltSaysFailure() {
        ActivityController<MainActivity> screen = Device.startCameraScreen();
        main = screen.get();
        Intent photo = takePhotoInImportDialog();
        // Rebuilding the screen means the result arrives at a new MainActivity instance, not the
        // one that started the capture. Expected outcome: a failure toast and no crop started.
        screen.recreate();
        main = screen.get();
        shadowOf(main).receiveResult(photo, Activity.RESULT_OK, null);
        Device.settle();
        assertEquals(app.getString(R.string.message_error_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void importOfNonPictureSaysNotSupportedAndCancelledPickSaysFailure() {
        // The URI names a .txt file in the cache folder that is never written. The extension alone
        // must lead to the not-supported message, with no crop started.
        shadowOf(main()).receiveResult(chooseInImportDialog(1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "notes.txt"))));
        Device.settle();
        assertEquals(app.getString(R.string.message_file_type_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).receiveResult(chooseInImportDialog(1), Activity.RESULT_CANCELED, null);
        Device.settle();
        assertEquals(app.getString(R.string.message_error_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedThumbnailPreviewsSharesAndDeletesThePicture() throws Exception {
        File picture = seed("1000.jpg");
        openGallery();
        cell(0).performClick();
        // The preview is started only after idling, so the test waits until an activity has been
        // queued.
        assertTrue(Device.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(picture.getPath(), open.getStringExtra(ImagePreviewActivity.EXTRA_PATH));
        // The preview is built from the very intent main started, so it receives the same path
        // extra.
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, open).setup().get();

        preview.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share stream must come from the app's FileProvider authority. Reading it back
        // through the content resolver proves the URI maps onto the picture file.
        assertEquals("co.torrotor.barkcam.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }

        preview.findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(picture.exists());
        assertTrue(preview.isFinishing());
        assertEquals(ImagePreviewActivity.RESULT_CODE_IMAGE_DELETED, shadowOf(preview).getResultCode());
        // The preview's result code and intent are handed back to main by hand. Main must then
        // drop the deleted picture and show the empty view.
        shadowOf(main).receiveResult(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        Device.settle();
        assertEquals(List.of(), paths());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyGallerySaysSoAndTheNewPictureThumbnailOpensIt() throws Exception {
        assertEquals(View.VISIBLE, main().findViewById(R.id.empty_view).getVisibility());
        main.findViewById(R.id.take_photo).performClick();
        View thumbnail = main.findViewById(R.id.thumbnail);
        // The shutter click saves a picture in the background; the thumbnail becoming visible is
        // the signal that it is ready.
        assertTrue(Device.idleUntil(() -> thumbnail.getVisibility() == View.VISIBLE));
        thumbnail.performClick();
        assertTrue(drawer(true));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        // After one shot the gallery lists exactly one picture, and it was saved inside the
        // pictures folder.
        assertEquals(pictures, new File(paths().get(0)).getParentFile());
        assertEquals(1, paths().size());
    }

    @Test
    public void imagePathFromUriIsFilePathElseDataColumnElseStreamCopy() throws Exception {
        // Three cases in order: a file URI yields its path as is; a content URI whose provider
        // answers a _data column yields that column; any other content URI is copied from its
        // stream into a file in the cache folder.
        assertEquals("/sdcard/dog.jpg", BitmapUtil.getImagePathFromUri(app, Uri.parse("file:///sdcard/dog.jpg")));
        Robolectric.setupContentProvider(Media.class, "media.example");
        assertEquals("/sdcard/DCIM/dog.jpg", BitmapUtil.getImagePathFromUri(app, Uri.parse("content://media.example/1")));
        Uri mail = Uri.parse("content://mail.example/attachment/1");
        byte[] jpeg = Device.jpeg(8, 8, Color.RED);
        // No provider serves this authority, only a registered stream, so neither of the first two
        // cases can answer and the copy is forced.
        shadowOf(app.getContentResolver()).registerInputStream(mail, new ByteArrayInputStream(jpeg));
        String copy = BitmapUtil.getImagePathFromUri(app, mail);
        assertEquals(app.getCacheDir(), new File(copy).getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(copy)));
    }

    /** A media provider that knows where its picture lies. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every query with one row and one _data column, ignoring the URI, projection and
         * selection.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/sdcard/DCIM/dog.jpg"});
            return cursor;
        }
        /**
         * The remaining operations do nothing; only the query is used by the path lookup.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private File seed(String name) throws Exception {
        // The folder may not exist yet on a fresh test, and writing into it would fail without it.
        pictures.mkdirs();
        File file = new File(pictures, name);
        // Each seeded picture is a real 64 x 64 JPEG, so the grid can decode thumbnails for it.
        Files.write(file.toPath(), Device.jpeg(64, 64, Color.BLUE));
        return file;
    }

    private MainActivity main() {
        if (main == null) {
            // The controller is dropped here, so tests that need to recreate the screen keep their
            // own.
            main = Device.startCameraScreen().get();
        }
        return main;
    }

    private void openGallery() {
        ((Toolbar) main().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_gallery, 0);
        assertTrue(drawer(true));
    }

    /** Whether the drawer comes to rest open (or shut). */
    private boolean drawer(boolean open) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Both checks must agree with the wanted state. A drawer still sliding is visible but not
        // open, so it never counts as open or as shut.
        return drawn(() -> drawer.isDrawerOpen(Gravity.RIGHT) == open && drawer.isDrawerVisible(Gravity.RIGHT) == open);
    }

    /** Device.idleUntil, drawing frames as a screen would: the drawer slides only then. */
    private boolean drawn(BooleanSupplier condition) {
        View window = main.getWindow().getDecorView();
        // The canvas matches the decor view's size, so each frame draws the whole window.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        return Device.idleUntil(() -> {
            // A frame is drawn before every check of the condition, so the condition sees the
            // state after that frame.
            window.draw(screen);
            return condition.getAsBoolean();
        });
    }

    private View cell(int position) {
        // Settled first so the grid has laid out its children. getChildAt counts visible children,
        // which equals the position while everything fits on screen.
        Device.settle();
        return ((GridView) main.findViewById(R.id.gridview)).getChildAt(position).findViewById(R.id.frame);
    }

    /** The paths of the pictures in the grid, in order (ImageAdapter keeps them private). */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        try {
            Object adapter = ((GridView) main.findViewById(R.id.gridview)).getAdapter();
            Field images = adapter.getClass().getDeclaredField("mAdapterImages");
            images.setAccessible(true);
            for (Object image : (List<?>) images.get(adapter)) {
                // getField finds only public fields, so each image's path must be public; the
                // setAccessible call does not change that.
                Field path = image.getClass().getField("path");
                path.setAccessible(true);
                paths.add((String) path.get(image));
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion failures, so a renamed adapter field fails the
            // test rather than erroring out.
            throw new AssertionError(e);
        }
        return paths;
    }

    /** Confirms the latest dialog and returns its message. */
    private String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before the click, because confirming dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // button1 is the positive button of an alert dialog.
        dialog.findViewById(android.R.id.button1).performClick();
        Device.settle();
        return message;
    }

    /** With a camera app present, chooses "Take photo"; returns the camera intent. */
    private Intent takePhotoInImportDialog() {
        ComponentName camera = new ComponentName("com.example.camera", "Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity intents resolve only to activities whose filter has the default
        // category, so without it the capture intent would find no camera.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        return chooseInImportDialog(0);
    }

    /** Taps the gallery's import action, then the option; returns the activity started. */
    private Intent chooseInImportDialog(int option) {
        // The storage read permission is granted before the import dialog opens, so the flow runs
        // with it already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openGallery();
        ((Toolbar) main.findViewById(R.id.toolbar_gallery)).getMenu().performIdentifierAction(R.id.action_import, 0);
        Device.settle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Pins the option order that callers rely on: 0 is Take photo and 1 is Import.
        assertEquals(List.of("Take photo", "Import"), List.of(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        // A null view is passed; the list's click listener receives the position and id, both set
        // to the option.
        list.performItemClick(null, option, option);
        Device.settle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Answers the crop screen with a 2400 x 1200 picture that EXIF turns a quarter; the gallery
     * then lists first a saved picture of 600 x 1200. Returns the crop's source.
     */
    private Uri crop() throws Exception {
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 2400 x 1200 JPEG is written at the crop's output path, as the crop screen would.
        Files.write(Paths.get(output.getPath()), Device.jpeg(2400, 1200, Color.GREEN));
        ExifInterface exif = new ExifInterface(output.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); // ORIENTATION_ROTATE_90
        exif.saveAttributes();
        // Counted before the result so the wait can detect exactly one new picture, whatever was
        // seeded.
        int before = paths().size();
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertTrue(Device.idleUntil(() -> paths().size() == before + 1));
        File saved = new File(paths().get(0));
        assertEquals(pictures, saved.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which fills in the width and height without building a
        // bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        // Worked case: the quarter turn makes 2400 x 1200 into 1200 x 2400, and halving each side
        // gives the 600 x 1200 checked here.
        assertEquals("600x1200", bounds.outWidth + "x" + bounds.outHeight);
        return crop.getData();
    }
}
