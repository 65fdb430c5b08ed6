/*
 * Stand-in for the uCrop image cropper (com.yalantis.ucrop), which no registry serves here.
 * Written from this project's calls only. There is no crop screen: start() opens UCropActivity,
 * which hands the chosen image back unchanged as the cropped output, through the same result
 * intent (REQUEST_CROP, getOutput) that the caller reads.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {
    public static final int REQUEST_CROP = 609;
    public static final int RESULT_ERROR = 610;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    private final Uri source;
    private final Uri destination;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * The options only style or size a crop screen, which this stand-in does not have.
     */
    public UCrop withOptions(Options options) {
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(EXTRA_INPUT_URI, source);
        intent.putExtra(EXTRA_OUTPUT_URI, destination);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return result != null ? (Throwable) result.getSerializableExtra(EXTRA_ERROR) : null;
    }

    public static class Options {
        public void setCompressionQuality(int quality) {
        }

        public void setToolbarColor(int color) {
        }

        public void setToolbarWidgetColor(int color) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setActiveControlsWidgetColor(int color) {
        }

        public void withMaxResultSize(int width, int height) {
        }
    }
}
