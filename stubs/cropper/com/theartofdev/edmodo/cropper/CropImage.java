/*
 * Stand-in for the image-cropper library (com.theartofdev.edmodo:android-image-cropper), which is
 * not served here; written for this app, with only what AdvertisementActivity calls.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /** Request code start() uses; the caller matches the crop result on it. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop result carried by data, or null when there is none (cancelled: no data). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Accepted for the caller's sake; the stand-in draws no guidelines. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(source);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped picture: a file:// Uri of a JPEG in the app's cache. */
        public Uri getUri() {
            return uri;
        }
    }
}
