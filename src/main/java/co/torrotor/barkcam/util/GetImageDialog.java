package co.torrotor.barkcam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.torrotor.barkcam.BarkApplication;
import co.torrotor.barkcam.R;
import co.torrotor.barkcam.analytics.TrackingUtil;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a dialog that allows the user to take a photo or select an image from their
 * phone's gallery.
 */
public class GetImageDialog extends DialogFragment {

    /**
     * Listener to communicate back to calling activity whether an image was successfully
     * retrieved or not.
     */
    public interface GetImageListener {
        /**
         * Called when an image was successfully retrieved
         * @param imagePath String path of the image on the phone
         */
        void onImageRetrieved(String imagePath);

        /** Called when image retrieval failed for any reason */
        void onImageSelectionFailed();
    }

    /** Activity code for when image was taken using the camera */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /** Activity code for when image was chosen from the gallery */
    private static final int REQUEST_IMAGE_CHOOSE = 2;
    /** Activity code for when image was was successfully cropped */
    private static final int REQUEST_CROP  = 3;
    /** Max width of the attachment image */
    private static final int MAX_IMAGE_ATTACHMENT_WIDTH_PIXELS  = 600;
    /** Max height of the attachment image */
    private static final int MAX_IMAGE_ATTACHMENT_HEIGHT_PIXELS = 800;
    /** List of acceptable file extensions for images to be attached in the dialog */
    private static final String[] IMAGE_EXTENSIONS = {
            "jpg", "png", "gif", "jpeg", "bmp"
    };

    /** "file:" path of the captured image that was not yet cropped */
    private String mCurrentPhotoPath;
    /** Listener interface to pass messages back to the Activity */
    private GetImageListener mListener;
    /** Whether or not to dismiss the dialog in onDismiss */
    private boolean mDismiss = true;
    /** Uri of the cropped image saved on file */
    private Uri mOutputUri;

    /**
     * The listener is kept only in a field. A fragment rebuilt by the framework has a null
     * mListener, which is why every listener call is null-checked.
     */
    public static GetImageDialog getInstance(GetImageListener listener) {
        GetImageDialog dialogFragment = new GetImageDialog();
        dialogFragment.mListener = listener;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BarkAlertDialogLight);
        builder.setTitle(getString(R.string.image_capture_dialog_title))
                .setAdapter(getAdapter(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clicking an item closes the dialog. Clearing mDismiss first keeps
                            // the fragment attached so it can still receive onActivityResult for
                            // the camera, gallery and crop requests.
                            mDismiss = false;
                            // The positions match the order of options in getAdapter: 0 is take
                            // photo and 1 is import.
                            switch (which) {
                                case 0:
                                    dispatchTakePictureIntent();
                                    break;
                                case 1:
                                    dispatchChoosePictureIntent();
                                    break;
                            }
                        }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * The fragment is removed only when mDismiss is true. showErrorAndDismiss and the REQUEST_CROP
     * branch set it true before calling dismiss().
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDismiss) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Any other result code, including the user cancelling the camera, gallery or crop screen,
        // is reported as a failure.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    // mCurrentPhotoPath is the "file:" string set by createImageFile before the
                    // camera was started; a fragment rebuilt since then has none.
                    if (mCurrentPhotoPath != null && !"".equals(mCurrentPhotoPath)) {
                        // Every crop writes to the same "cropped" file in the cache dir, so each
                        // new crop overwrites the previous one.
                        mOutputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        new TrackingUtil.Event("Image Imported")
                                .prop("source", "camera").track();
                        // asSquare forces a 1:1 crop. The result comes back to this fragment under
                        // REQUEST_CROP.
                        Crop.of(Uri.parse(mCurrentPhotoPath), mOutputUri).asSquare().start(getActivity(),
                                this, REQUEST_CROP);
                    } else {
                        showErrorAndDismiss();
                        if (mListener != null) mListener.onImageSelectionFailed();
                    }
                    break;
                case REQUEST_IMAGE_CHOOSE:
                    Uri selectedImageUri = imageReturnedIntent.getData();
                    if (isImageUri(selectedImageUri)) {
                        mOutputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                        new TrackingUtil.Event("Image Imported")
                                .prop("source", "gallery").track();
                        Crop.of(selectedImageUri, mOutputUri).asSquare().start(getActivity(),
                                this, REQUEST_CROP);
                    } else {
                        Toast.makeText(getActivity(), R.string.message_file_type_not_supported,
                                Toast.LENGTH_LONG).show();
                        if (mListener != null) mListener.onImageSelectionFailed();
                    }
                    break;
                case REQUEST_CROP:
                    // The cropped output is preferred. The uncropped camera file is used only when
                    // mOutputUri is unset.
                    if (mOutputUri != null) {
                        getImagePath(mOutputUri);
                    } else if (mCurrentPhotoPath != null) {
                        getImagePath(Uri.parse(mCurrentPhotoPath));
                    } else {
                        showErrorAndDismiss();
                        if (mListener != null) mListener.onImageSelectionFailed();
                    }
                    mDismiss = true;
                    dismiss();
                    break;
            }
        } else {
            showErrorAndDismiss();
            if (mListener != null) mListener.onImageSelectionFailed();
        }
    }

    /**
     * Determines if the Uri provided is a valid image Uri by extension or the return type
     * of the mimetype.
     * @param uri - Uri of the local file to check
     * @return true if the file is a valid image; false otherwise
     */
    private boolean isImageUri(Uri uri){
        // A null Uri is rejected. Otherwise the Uri passes if either the resolver's MIME type
        // contains "image" or the extension is listed.
        boolean imageUri = false;
        if (uri != null) {
            ContentResolver cR = getActivity().getContentResolver();
            String type = cR.getType(uri);
            if ((type != null && type.contains("image")) || hasImageExtension(uri)) {
                imageUri = true;
            }
        }
        return imageUri;
    }

    /**
     * Parses the file extension for the Uri and checks against list of acceptable extensions.
     * @param uri - Uri of local file to check
     * @return - true if the extension is a valid image extension; false otherwise
     */
    private boolean hasImageExtension(Uri uri) {
        boolean result = false;
        String uristring = uri.toString();
        String extension = uristring.substring(uristring.lastIndexOf(".") + 1);
        for (String ext : IMAGE_EXTENSIONS) {
            if (ext.equalsIgnoreCase(extension)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Helper method to take picture using phone's camera.
     */
    private void dispatchTakePictureIntent() {
        // resolveActivity returns null when no camera app is installed. In that case an error is
        // shown instead of starting the intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                new TrackingUtil.Event("Non-Crashing Error").prop("error", ex.getStackTrace()).track();
                showErrorAndDismiss();
                return;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the photo into photoFile. The capture result
                // is then read from mCurrentPhotoPath, not from the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        getActivity(), getActivity().getPackageName() + ".fileprovider", photoFile));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                showErrorAndDismiss();
            }
        } else {
            showErrorAndDismiss();
        }
    }

    /**
     * Helper method to pick an image from the user's phone's gallery.
     */
    private void dispatchChoosePictureIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_CHOOSE);
    }

    /**
     * Creates the image file that will be used to save the captured photo.
     * @return - File representing the new image file
     * @throws IOException - on error, e.g. if creation of the image file was unsuccessful
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile appends generated digits after this prefix, giving
        // "JPEG_yyyyMMdd_HHmmss_<digits>.jpg". Names stay distinct within the same second.
        // Locale.US keeps the timestamp digits ASCII on every device locale.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = BarkApplication.getInstance().getExternalFilesDir(null);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Remember the file: path of the photo
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Shows a toast explaining that the attempt at image retrieval failed
     * and dismisses the dialog.
     */
    private void showErrorAndDismiss() {
        Toast.makeText(getActivity(), R.string.message_error_failure, Toast.LENGTH_LONG).show();
        mDismiss = true;
        dismiss();
    }

    /**
     * Helper method to create an ArrayAdapter with the list of items to show to user.
     * @return - ArrayAdapter instance wrapping the options list.
     */
    private ArrayAdapter<String> getAdapter() {
        final String[] options = {
                getString(R.string.dialog_option_take_photo),
                getString(R.string.dialog_option_import_photo)
        };
        // Each row shows the option text from options and an icon chosen by position. A recycled
        // convertView is reused, and a new row is inflated only when there is none.
        return new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_with_icon, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(BarkApplication.getInstance())
                            .inflate(R.layout.simple_list_item_with_icon, null);
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView text = (TextView) convertView.findViewById(R.id.text);
                text.setText(options[position]);
                // The icon positions must stay in step with the order of options above.
                switch (position) {
                    case 0:
                        icon.setImageResource(R.drawable.ic_camera_24dp);
                        break;
                    case 1:
                        icon.setImageResource(R.drawable.ic_photo_24dp);
                        break;
                }
                return convertView;
            }
        };
    }

    /**
     * Tries to retrieve the local path from the Uri. Downloads bitmap from the Uri
     * if it is not found locally.
     * @param imageUri - Uri of the selected image
     */
    private void getImagePath(final Uri imageUri) {
        // Uris from these two providers, or with an https last segment, have no usable local path.
        // Their bytes are first copied into MediaStore, and that copy is processed instead.
        if ("com.google.android.apps.docs.storage".equals(imageUri.getHost())
                || "com.google.android.apps.photos.content".equals(imageUri.getHost())
                || imageUri.getLastPathSegment().startsWith("https://")) {

            // First download the image to the phone, then grab the local path
            Runnable imageDownload = new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream imageStream = getActivity().getContentResolver().openInputStream(
                                imageUri);
                        final Bitmap selectedBitmap = BitmapFactory.decodeStream(imageStream);
                        // Save the bitmap to the phone so we can access it locally
                        final Uri downloadedImageUri = saveImage("local_" +
                                imageUri.toString(), selectedBitmap);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    String picturePath = compressAndFixImage(downloadedImageUri);
                                    mListener.onImageRetrieved(picturePath);
                                }
                            }
                        });
                    } catch (Exception e) {
                        new TrackingUtil.Event("Non-Crashing Error").prop("error", e.getStackTrace()).track();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) mListener.onImageSelectionFailed();
                            }
                        });
                    }
                }
            };
            // run() is called directly, so the download happens on the calling thread. When that
            // is the UI thread, runOnUiThread runs its block immediately.
            imageDownload.run();
        } else {
            if (mListener != null) {
                String picturePath = compressAndFixImage(imageUri);
                mListener.onImageRetrieved(picturePath);
            }
        }
    }

    /**
     * Resizes and rotates the photo and saves it as a compressed JPEG.
     * @param uri - Uri of the photo image to process
     * @return - the absolute path to the image file on the phone
     */
    private String compressAndFixImage(Uri uri) {
        // Output goes next to the source, e.g. ".../cache/cropped" becomes
        // ".../cache/cropped_compressed.jpg". The bitmap is downsampled toward 600x800 and rotated
        // upright from EXIF. If writing fails, the original path is returned.
        String imagePath = getPathFromUri(uri);
        String result = imagePath + "_compressed.jpg";
        Bitmap bitmap = loadBitmap(imagePath, MAX_IMAGE_ATTACHMENT_WIDTH_PIXELS,
                MAX_IMAGE_ATTACHMENT_HEIGHT_PIXELS, true);
        try {
            // Quality 100: the size reduction comes from downsampling, not from JPEG quality.
            compressBitmap(bitmap, 100, result);
        } catch (Exception e) {
            result = imagePath;
            new TrackingUtil.Event("Non-Crashing Error").prop("error", e.getStackTrace()).track();
        }
        return result;
    }

    /**
     * Saves the photo to the local phone storage and returns its uri.
     * @param title - the string to give the saved file
     * @param inImage - the bitmap to save to the phone
     * @return - the local uri of the saved file
     */
    private Uri saveImage(String title, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(BarkApplication.getInstance().getContentResolver(), inImage, title, null);
        return Uri.parse(path);
    }

    /**
     * Converts bitmap to JPEG at given quality and saves it.
     * @param bitmap - the Bitmap to compress and save
     * @param quality - the quality of the compressed image
     * @param outputFilePath - the path to save the file
     * @throws Exception if errors occur on trying to save file
     */
    private void compressBitmap(Bitmap bitmap, int quality, String outputFilePath) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

        File outputFile = new File(outputFilePath);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            bos.writeTo(out);
        }
    }

    /**
     * Returns the file system path for the given Uri.
     * @param uri - Uri of the selected file
     * @return - String absolute path of the local image file
     */
    private String getPathFromUri(Uri uri) {
        // Tries the most specific mapping first. KitKat document Uris from these three providers
        // are resolved, then the _data column is queried, and finally uri.getPath() is used. For
        // file: Uris such as the crop output, the query yields nothing, so the path comes from
        // getPath().
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // An external storage docId looks like "primary:DCIM/dog.jpg". split[1] is the
                // path under the storage root, so a docId without ':' throws.
                final String[] split = docId.split(":");

                path = Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                path = getDataColumn(contentUri, null, null);
            }
            else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A media docId looks like "image:42", and split[1] ("42") is used as the _id in
                // the images table.
                final String[] split = docId.split(":");

                final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};

                path = getDataColumn(contentUri, selection, selectionArgs);
            }
        }
        if (path == null) path = getDataColumn(uri, null, null);
        if (path == null) path = uri.getPath();
        return path;
    }

    /**
     * Returns the _data value from the first row, or null when there is no row or the query
     * throws. Exceptions are tracked, not rethrown, and the cursor is closed on every path.
     */
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
                column
        };

        try {
            cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            new TrackingUtil.Event("Non-Crashing Error").prop("error", e.getStackTrace()).track();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private Bitmap loadBitmap(String picturePath, int reqWidth, int reqHeight, boolean rotateImage) {
        int rotate = 0;
        if (rotateImage) {
            int orientation = getExifOrientation(picturePath);
            rotate = getRotationFromOrientation(orientation);
            // Decoding happens before rotation, so for 90 and 270 degree turns the limits are
            // swapped. A 600x800 request becomes 800x600, and the bitmap still fits 600x800 once
            // rotated.
            if (rotate == 90 || rotate == 270) {
                int w = reqWidth;
                reqWidth = reqHeight;
                reqHeight = w;
            }
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.decodeFile(picturePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            Bitmap temp = bitmap;
            bitmap = Bitmap.createBitmap(temp, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    false);
            // The rotated copy replaces the original bitmap, which is recycled at once to free its
            // memory.
            temp.recycle();
        }

        return bitmap;
    }

    /**
     * Any IOException yields ORIENTATION_NORMAL, which means no rotation.
     */
    private static int getExifOrientation(String filepath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            new TrackingUtil.Event("Non-Crashing Error").prop("error", e.getStackTrace()).track();
        }
        return orientation;
    }

    private static int getRotationFromOrientation(int orientation) {
        int angle = 0;
        // Flipped and transposed orientations fall to the default and are not rotated.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            default:
                angle = 0;
                break;
        }
        return angle;
    }

    /**
     * The ratio is taken on the shorter side. For example, 3000x4000 against 600x800 gives
     * round(3000/600) = 5, which is then lowered to 4 and decodes to about 750x1000. Images within
     * both limits keep size 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        int inSampleSize;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        } else {
            inSampleSize = 1;
        }
        // Round down to a power of two when the sample size is not one already
        if (inSampleSize > 3) {
            // -n & n isolates the lowest set bit, which equals n only for powers of two. For 6
            // this gives 2, so 6 is lowered to 4, while 8 is kept.
            if ((-inSampleSize & inSampleSize) != inSampleSize) {
                inSampleSize = getNextLowerTwoPow(inSampleSize);
            }
        }
        return inSampleSize;
    }

    private static int getNextLowerTwoPow(int n) {
        // Computes 2 to the floor of log2(n), so 5 gives 4 and 12 gives 8.
        return (int) Math.pow(2, Math.floor(Math.log(n) / Math.log(2)));
    }
}
