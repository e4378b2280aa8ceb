// Stand-in for Android-Image-Cropper's CropImage helpers (com.theartofdev.edmodo:android-image-cropper,
// not on Maven Central): the image picker chooser (gallery, plus camera into a fixed cache file), where
// the picked image ended up, and whether the camera permission must be asked for first.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

public final class CropImage {
    private CropImage() {
    }

    /** A chooser over the gallery (and documents) with, when asked, the camera writing to the capture file. */
    public static Intent getPickImageChooserIntent(Context context, CharSequence title, boolean includeDocuments, boolean includeCamera) {
        Intent gallery = new Intent(includeDocuments ? Intent.ACTION_GET_CONTENT : Intent.ACTION_PICK);
        gallery.setType("image/*");
        if (!includeDocuments) gallery.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(gallery, title);
        // This stub adds one capture intent and leaves gallery apps to the chooser; the library
        // queries the installed camera and gallery apps and lists one intent per app.
        if (includeCamera) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(context));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{capture});
        }
        return chooser;
    }

    // where the camera of the chooser writes its picture
    private static Uri getCaptureImageOutputUri(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return Uri.fromFile(new File(dir, "pickImageResult.jpeg"));
    }

    /** The picked image: the returned data, or the capture file when the camera took it. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
        }
        return isCamera ? getCaptureImageOutputUri(context) : data.getData();
    }

    /** True when the manifest asks for the camera permission and it has not been granted yet. */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && hasPermissionInManifest(context, Manifest.permission.CAMERA)
                && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasPermissionInManifest(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) if (p.equalsIgnoreCase(permission)) return true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
