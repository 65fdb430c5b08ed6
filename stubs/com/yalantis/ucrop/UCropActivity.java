/*
 * Stand-in for the uCrop crop screen, which no registry serves here (see UCrop). It shows
 * nothing: it copies the input image to the output uri and returns RESULT_OK with that uri, or
 * UCrop.RESULT_ERROR with the error. Declared in the app's manifest, as the library asks.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Intent result = new Intent();
        try {
            copy(input, output);
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            result.putExtra(UCrop.EXTRA_ERROR, e);
            setResult(UCrop.RESULT_ERROR, result);
        }
        finish();
    }

    private void copy(Uri input, Uri output) throws IOException {
        if (input == null || output == null || output.getPath() == null) {
            throw new IOException("Missing input or output uri");
        }
        File target = new File(output.getPath());
        try (InputStream in = getContentResolver().openInputStream(input);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot open " + input);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
