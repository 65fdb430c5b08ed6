/*
 * Lets the user attach up to five images to one entity, named by the intent's type string and
 * number, by taking a camera photo or picking one from the gallery. Either source is cropped with
 * UCrop and then copied into a per-entity images folder. onCreate wires the controls and calls
 * checkPermissions, which requests missing permissions or goes straight to enableDisableViews.
 * That method sets the controls' enabled state and calls loadImages to show the stored files. The
 * static fileName ties a camera launch to its later result. onActivityResult routes capture,
 * gallery and crop results, and the Settings return path leads back to the permission check.
 */
package org.selnolin.poultrymgr.activity.custom;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nambimobile.widgets.efab.FabOption;
import com.yalantis.ucrop.UCrop;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Main activity for image attach.
 */
@SuppressWarnings({"deprecation", "SpellCheckingInspection"})
public class ImageViewerActivity extends BaseNoButtonsActivity {

    // Log tag, used when a crop reports an error.
    private static final String TAG = ImageViewerActivity.class.getSimpleName();

    public static final int REQUEST_IMAGE_CAPTURE = 0;
    public static final int REQUEST_GALLERY_IMAGE = 1;
    public static final int REQUEST_IMAGE = 233;
    // Static, so it survives the activity being recreated in the same process. takeCameraImage
    // sets it, and getCacheImagePath reads it both when the camera starts and when its result
    // arrives.
    public static String fileName;

    // Intent extra keys. The type string and the entity number are joined to name the folder, so
    // type "flock" with number 12 gives IMAGES_DIR + "flock12".
    public static final String IMAGE_TYPE = "image_type";
    public static final String IMAGE_ENTITY = "image_entity";

    private FabOption fabCameraOption, fabChooseOption;
    private ImageView imgSelectedImage, imgDeleteImage, imgOne, imgTwo, imgThree, imgFour, imgFive;

    // Limits the cropped result to 1000x1000 when set. This is good to reduce the size if the image
    // taken from the phone camera is too large.
    private boolean setBitmapMaxWidthHeight = false;
    private String imageType = "";
    private long imageEntityNumber = 0;
    // Slot number 1 to 5 of the highlighted thumbnail, matching the numbers passed to loadImages.
    private int selectedImage = 1;
    // Path of the image in the selected slot, or null when that slot is empty. The delete button
    // depends on it.
    private String mSelectedImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A process restarted while the camera app was in front gets the camera file name back.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("fileName");
        }

        setContentView(R.layout.activity_image_viewer);

        imageType = getIntent().getStringExtra(IMAGE_TYPE);
        // A missing number becomes 0, so all such calls share one folder per type.
        imageEntityNumber = getIntent().getLongExtra(IMAGE_ENTITY, 0);

        if (StringUtils.isEmpty(imageType)) {
            Toasty.error(this, getString(R.string.error_image_attach), Toasty.LENGTH_SHORT, true).show();
            // finish only schedules the close, so the setup below still runs.
            this.finish();
        }

        fabCameraOption = findViewById(R.id.action_camera);
        fabChooseOption = findViewById(R.id.action_choose);
        imgSelectedImage = findViewById(R.id.selected_image);
        imgDeleteImage = findViewById(R.id.delete_image);

        imgOne = findViewById(R.id.image_one);
        imgTwo = findViewById(R.id.image_two);
        imgThree = findViewById(R.id.image_three);
        imgFour = findViewById(R.id.image_four);
        imgFive = findViewById(R.id.image_five);

        fabCameraOption.setOnClickListener(view -> takeCameraImage());
        fabChooseOption.setOnClickListener(view -> chooseImageFromGallery());

        // Passing true makes a tap on the already selected thumbnail do nothing instead of
        // reloading.
        imgOne.setOnClickListener(view -> loadImages(1, true));
        imgTwo.setOnClickListener(view -> loadImages(2, true));
        imgThree.setOnClickListener(view -> loadImages(3, true));
        imgFour.setOnClickListener(view -> loadImages(4, true));
        imgFive.setOnClickListener(view -> loadImages(5, true));

        // Deletion asks for confirmation only when the selected slot holds a file. After deleting,
        // slot 1 becomes selected and the list is rebuilt.
        imgDeleteImage.setOnClickListener(view -> {
            if (StringUtils.notIsEmpty(mSelectedImagePath)) {
                AlertDialog alertDialog = new AlertDialog.Builder(ImageViewerActivity.this).create();
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes),
                        (dialog, which) -> {
                            File currentImage = new File(mSelectedImagePath);
                            FileUtils.deleteFile(currentImage);
                            loadImages(1, false);
                            dialog.dismiss();
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                        (DialogInterface.OnClickListener) null);
                alertDialog.setTitle(R.string.confirm_action);
                alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.general_image)));
                alertDialog.show();
            }
        });

        // Keeps the crop output at full size.
        setBitmapMaxWidthHeight = false;

        checkPermissions();
    }

    // Permissions
    private static final int PERMISSION_REQUEST_CODE = 107;
    private static final ArrayList<String> permissionsRejected = new ArrayList<>();
    // Built by checkPermissions and read back in onRequestPermissionsResult, so the request must
    // come before the answer is handled.
    private static ArrayList<String> permissionsToRequest;
    public static final int REQUEST_PERMISSIONS = 101;
    // Gates every control in enableDisableViews. It only ever changes from false to true.
    private boolean permitted = false;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // Below Android 6, permissions are granted at install time, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsToRequest = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(ImageViewerActivity.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }
            // Storage permission is requested only up to Android 10.
            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) &&
                    (ContextCompat.checkSelfPermission(ImageViewerActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // While a request is pending, permitted stays false and the controls stay disabled
            // until the answer arrives.
            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(ImageViewerActivity.this,
                        permissionsToRequest.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            } else {
                permitted = true;
            }
        } else {
            permitted = true;
        }
        enableDisableViews();
    }

    private void enableDisableViews() {
        imgSelectedImage.setEnabled(permitted);
        fabCameraOption.setEnabled(permitted);
        fabChooseOption.setEnabled(permitted);
        imgOne.setEnabled(permitted);
        imgTwo.setEnabled(permitted);
        imgThree.setEnabled(permitted);
        imgFour.setEnabled(permitted);
        imgFive.setEnabled(permitted);
        loadImages(1, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes only the temporary camera files kept under the "camera" cache folder.
        clearCache(ImageViewerActivity.this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate for the case where the process was killed while the camera app was
        // in front.
        outState.putString("fileName", fileName);
    }

    // Resets all five slots and the large preview to the placeholder, then fills slots from the
    // folder. The slot named by tag is highlighted. mandatoryLoad is true for taps and false for
    // the forced refreshes done after permission changes, deletes and new images.
    private void loadImages(int tag, boolean mandatoryLoad) {
        if ((this.selectedImage == tag) && mandatoryLoad) {
            return;
        }

        this.selectedImage = tag;
        mSelectedImagePath = null;
        imgDeleteImage.setVisibility(View.GONE);
        imgSelectedImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_photo_camera_24));

        imgOne.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_photo_camera_24));
        imgTwo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_photo_camera_24));
        imgThree.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_photo_camera_24));
        imgFour.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_photo_camera_24));
        imgFive.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_photo_camera_24));

        imgOne.setBackground(ContextCompat.getDrawable(this, R.drawable.image_border_dotted));
        imgTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.image_border_dotted));
        imgThree.setBackground(ContextCompat.getDrawable(this, R.drawable.image_border_dotted));
        imgFour.setBackground(ContextCompat.getDrawable(this, R.drawable.image_border_dotted));
        imgFive.setBackground(ContextCompat.getDrawable(this, R.drawable.image_border_dotted));

        // Same folder name that handleUCropResult writes into.
        File imagesDir = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + imageType + imageEntityNumber);
        if (imagesDir.exists()) {
            // listFiles gives null when the path is not a readable directory, and requireNonNull
            // then throws.
            List<File> fileList = Arrays.asList(Objects.requireNonNull(imagesDir.listFiles()));
            if (!fileList.isEmpty()) {
                int listSize = fileList.size();

                // Sorts by path, highest first. With the numeric timestamp names written here, a
                // later name with the same digit count sorts first, so slot 1 shows the newest.
                Collections.sort(fileList, Collections.reverseOrder());

                renderImage(imgOne, fileList.get(0));
                if (listSize > 1) {
                    renderImage(imgTwo, fileList.get(1));
                }
                if (listSize > 2) {
                    renderImage(imgThree, fileList.get(2));
                }
                if (listSize > 3) {
                    renderImage(imgFour, fileList.get(3));
                }
                if (listSize > 4) {
                    renderImage(imgFive, fileList.get(4));
                }
                // Keep only the five newest images, remove the rest.
                for (int i = 5; i < listSize; i++) {
                    // For example, with seven files the two at positions 5 and 6 are deleted.
                    FileUtils.deleteFile(fileList.get(i));
                }
            }
        }
    }

    private void renderImage(ImageView imageView, File imageFile) {
        // decodeFile gives null for a file that is not a decodable image, and that slot keeps its
        // placeholder.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

            // Each thumbnail's tag must be its slot number as text for the highlight to match. If
            // the selected slot has no image, the delete button stays hidden.
            if (StringUtils.equals(imageView.getTag().toString(), String.valueOf(selectedImage))) {
                mSelectedImagePath = imageFile.getPath();
                imgSelectedImage.setImageBitmap(bitmap);
                imageView.setBackground(ContextCompat.getDrawable(this, R.drawable.image_border));
                imgDeleteImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void takeCameraImage() {
        // A fresh millisecond name for each capture, so a new photo never reuses an earlier cache
        // file.
        fileName = System.currentTimeMillis() + ".jpg";
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size photo into this FileProvider uri rather than
        // returning a thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCacheImagePath());
        // With no camera app installed, the tap does nothing.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void chooseImageFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_GALLERY_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the same uri from fileName, so fileName must still hold this
                    // capture's name.
                    cropImage(getCacheImagePath());
                }
                break;

            case REQUEST_GALLERY_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The gallery returns a content uri for the picked image.
                    cropImage(data.getData());
                }
                break;

            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    handleUCropResult(data);
                }
                break;

            case UCrop.RESULT_ERROR:
                final Throwable cropError = UCrop.getError(data);
                Log.e(TAG, "Crop error: " + cropError);
                break;

            case REQUEST_PERMISSIONS:
                // Returning from the app's Settings screen re-checks the permissions and refreshes
                // the controls.
                checkPermissions();
                break;
        }
    }

    private void cropImage(Uri sourceUri) {
        // The crop output goes to the external cache root, named after the source's display name.
        Uri destinationUri = Uri.fromFile(new File(getExternalCacheDir(),
                queryName(getContentResolver(), sourceUri)));

        UCrop.Options options = new UCrop.Options();
        // JPEG quality of 80 out of 100 for the saved crop.
        options.setCompressionQuality(80);
        options.setToolbarColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.primaryColor));
        options.setToolbarWidgetColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.White));
        options.setStatusBarColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.primaryColor));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(ImageViewerActivity.this, R.color.primaryColor));
        // Int maxWidth, Int maxHeight
        if (setBitmapMaxWidthHeight) {
            options.withMaxResultSize(1000, 1000);
        }

        UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .start(ImageViewerActivity.this);
    }

    private void handleUCropResult(Intent data) {
        if (data == null) {
            return;
        }
        // UCrop returns the destination file uri set in cropImage, so getPath gives a plain file
        // path.
        final Uri resultUri = UCrop.getOutput(data);
        File cropFile = null;
        if (resultUri != null) {
            cropFile = new File(resultUri.getPath());
        }

        if (cropFile != null) {
            FileUtils.initAppDirs(ImageViewerActivity.this);
            // The name comes from the current formatted timestamp, so the loadImages sort puts the
            // new image first.
            File destFile = new File(Constants.IMAGES_DIR + imageType + imageEntityNumber + "/"
                    + DateUtils.getFormattedTimeStampAsLong(new Date()) + ".jpg");
            if (FileUtils.copyFile(ImageViewerActivity.this, cropFile, false, destFile, true, false).getStatus() == Constants.ACTION_SUCCESS) {
                // On a successful copy, slot 1 is selected, and it holds the newest image.
                loadImages(1, false);
            }
        }
    }

    /**
     * Builds the content uri of the temp captured photo.
     *
     * @return path of temp captured photo
     */
    private Uri getCacheImagePath() {
        File path = new File(getExternalCacheDir(), "camera");
        if (!path.exists()) {
            // The mkdirs result is not checked. If the folder cannot be made, the camera write
            // fails instead.
            path.mkdirs();
        }

        File image = new File(path, fileName);
        // The authority, package name plus ".provider", has to match the FileProvider declared for
        // the app.
        return FileProvider.getUriForFile(ImageViewerActivity.this, getPackageName() + ".provider", image);
    }

    /**
     * Extract image name.
     *
     * @param resolver content resolver
     * @param uri      image uri
     * @return extract image name
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        // Used for both camera and gallery uris. The name is read from the DISPLAY_NAME column of
        // the first row.
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String name = returnCursor.getString(nameIndex);
            returnCursor.close();
            // Strips any directories from the provider's name, so the crop destination stays
            // directly in the cache root.
            return fileNameOf(name);
        }

        // Fall back to the last uri segment or a timestamp name.
        String name = System.currentTimeMillis() + ".jpg";
        if (uri != null) {
            int index = uri.toString().lastIndexOf('/');
            if (index != -1) {
                name = uri.toString().substring(index + 1);
            }
        }
        return fileNameOf(name);
    }

    /**
     * Reduces a name to its last path element.
     *
     * @param name image name
     * @return plain file name
     */
    private static String fileNameOf(String name) {
        // For example, "a/b/photo.jpg" gives "photo.jpg". Null, "", "." or "../" give a timestamp
        // name, so the file always lands inside the cache folder.
        String base = name == null ? null : new File(name).getName();
        if (base == null || base.isEmpty() || base.equals(".") || base.equals("..")) {
            return System.currentTimeMillis() + ".jpg";
        }
        return base;
    }

    /**
     * Function to clear cache created while taking photos.
     *
     * @param context Android application context
     */
    public static void clearCache(Context context) {
        // Clears only the "camera" subfolder of the external cache.
        File path = new File(context.getExternalCacheDir(), "camera");

        if (path.exists() && path.isDirectory()) {
            // listFiles gives null if the folder cannot be read, which throws here.
            for (File child : Objects.requireNonNull(path.listFiles())) {
                // Failed deletes are ignored, and the file stays until the next clear.
                child.delete();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] unused, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, unused, grantResults);
        // Ignores answers to requests this activity did not make with this code.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only this answer's refusals count, so a permission granted since is no longer listed.
            permissionsRejected.clear();
            // Uses the actual current state rather than grantResults, so a permission granted in
            // the meantime counts as granted.
            for (String perm : permissionsToRequest) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    permissionsRejected.add(perm);
                }
            }

            if (permissionsRejected.size() > 0) {
                // The rationale flag decides by the first refused permission only. True means the
                // user refused but can still be asked, so the dialog asks again or closes the
                // activity on cancel. Otherwise only the Settings route is left.
                if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                    showMessageOKCancel((dialog, which) ->
                            requestPermissions(permissionsRejected.toArray(new String[0]), PERMISSION_REQUEST_CODE),
                            (dialog, which) -> this.finish());
                } else {
                    showSettingsDialog();
                }
            } else {
                // All requested permissions are now held, so the controls unlock in
                // enableDisableViews.
                permitted = true;
            }

            // This refreshes the views for the new state. A permission still missing is asked for
            // again only through the dialogs above, so a permanent refusal does not loop.
            enableDisableViews();
        }
    }

    // OK and Cancel run the caller's listeners, so this dialog itself decides nothing.
    private void showMessageOKCancel(DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        new androidx.appcompat.app.AlertDialog.Builder(ImageViewerActivity.this)
                .setMessage(getString(R.string.general_image_permissions_mandatory))
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), cancelListener)
                .create()
                .show();
    }

    // Offers the app's system Settings page. Cancel closes the activity, since images cannot be
    // attached without the permissions.
    private void showSettingsDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ImageViewerActivity.this);
        builder.setTitle(getString(R.string.general_grant_permissions));
        builder.setMessage(getString(R.string.general_image_permissions_settings));
        builder.setPositiveButton(getString(R.string.general_goto_settings), (dialog, which) -> {
            dialog.cancel();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            // REQUEST_PERMISSIONS brings the return through onActivityResult, which runs
            // checkPermissions again.
            startActivityForResult(intent, REQUEST_PERMISSIONS);
        });
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
            dialog.cancel();
            finish();
        });
        builder.show();
    }
}
