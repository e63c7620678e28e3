/*
 * Crops an image file to a centred square JPEG without showing any screen. startActivity chooses
 * the output file name from the request code and puts it in the image storage folder. It then
 * launches this activity for a result. onCreate decodes the source, writes the square and finishes
 * at once. It answers RESULT_OK only when both the decode and the write succeed.
 */
package com.brimemex.ymht.qcloud.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.brimemex.ymht.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The crop step after the camera: cuts the largest centred square out of srcPath and writes it
 * as JPEG to the file that UnityPlayerActivity reports for the request code.
 */
public class UpLoadImageActivity extends Activity {

    public static final String TAG = "UpLoadImageActivity";
    public static final String SRC_PATH = "srcPath";
    public static final String OUT_PATH = "outPath";

    public static void startActivity(Activity activity, String srcPath, int requestCode) {
        // Only the custom crop code selects TMP_CUSTOM; any other request code, including the head
        // crop, writes TMP_HEAD.
        String name = requestCode == UnityPlayerActivity.CROP_RESULT_CUSTOME_CODE
                ? UnityPlayerActivity.TMP_CUSTOM : UnityPlayerActivity.TMP_HEAD;
        Intent intent = new Intent(activity, UpLoadImageActivity.class);
        intent.putExtra(SRC_PATH, srcPath);
        intent.putExtra(OUT_PATH, UnityPlayerActivity.getStoragePath(activity, UnityPlayerActivity.IMAGE_PATH)
                + File.separator + name);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap src = BitmapFactory.decodeFile(getIntent().getStringExtra(SRC_PATH));
        // A file that fails to decode gives null, so the result is CANCELED and saveSquare never
        // runs.
        setResult(src != null && saveSquare(src, getIntent().getStringExtra(OUT_PATH))
                ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean saveSquare(Bitmap src, String outPath) {
        // For a 320x200 source, size is 200 and the offsets are (60, 0), so the middle 200x200 is
        // kept. For a 150x260 source, size is 150 and the offsets are (0, 55).
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            // The image is written at quality 100. The boolean from compress becomes the result,
            // so a failed encode also reports CANCELED.
            return square.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "crop failed: " + outPath, e);
            return false;
        }
    }
}
