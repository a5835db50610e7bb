/*
 * Stand-in for the image-cropper library (com.theartofdev.edmodo:android-image-cropper), which is
 * not served here; written for this app, with only what AdvertisementActivity calls.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** Guidelines drawn over the crop window; the stand-in's screen draws none. */
    public enum Guidelines {
        ON
    }
}
