/*
 * Drives the photo flows end to end. Unity's jniCall opens the album or the camera, and the test
 * plays the picker, the camera and the crop activity. It then checks the JPEG left in the image
 * folder and the UnitySendMessage call. Album picks are resolved to a file path through
 * DeviceMediaProvider and written at their own size. Camera shots go through UpLoadImageActivity
 * and come out square. The request codes checked are 100 and 200 for the dialog's album and
 * camera, 400 and 500 for the custom album and camera, and 300 and 350 for the two crops.
 */
package com.brimemex.ymht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.brimemex.ymht.qcloud.image.UpLoadImageActivity;
import com.wm.shh.ymssg.SDKService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

public class PhotoFlowTest extends LaunchedApp {

    private File imageDir() {
        return new File(UnityPlayerActivity.getStoragePath(app, UnityPlayerActivity.IMAGE_PATH));
    }

    /** A real JPEG, as a camera or the gallery leaves it. */
    static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 20));
        // The image is written at quality 90. The stream is closed here, so callers hand it over
        // and must not use it again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private File galleryImage(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        writeJpeg(new FileOutputStream(file), width, height);
        return file;
    }

    private File unreadable() throws Exception {
        File file = new File(app.getCacheDir(), "broken.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // Plain text bytes make BitmapFactory return null when it tries to decode the file.
        out.write("not an image".getBytes());
        out.close();
        return file;
    }

    /** The media store row the gallery would hand back for a file. */
    private Uri inMediaStore(File file) {
        // The returned content URI ends in the new row id, which GetAlbumPath then looks up.
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
    }

    private Uri insert(Uri table, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return app.getContentResolver().insert(table, values);
    }

    private ShadowActivity.IntentForResult pickFromDialog(int button) {
        // The call opens a choice dialog. Its positive button opens the album and its negative
        // button opens the camera, as the request codes in the tests below show.
        SDKService.jniCall("pickImage", "{}");
        // The looper is drained once so the dialog posted by the call shows, and once more so the
        // click's startActivityForResult runs.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private ShadowActivity.IntentForResult call(String func) {
        SDKService.jniCall(func, "");
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The camera app writes its photo to the URI it was handed, then answers OK. */
    private void shoot(ShadowActivity.IntentForResult camera, int width, int height) throws Exception {
        // The camera intent carries its output URI under EXTRA_OUTPUT. The photo is written there
        // through the content resolver, and the result is returned with no data intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(app.getContentResolver().openOutputStream(output), width, height);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Runs the crop activity that the camera result started, and hands its result back. */
    private int crop(int expectedRequestCode) {
        // The crop activity is built from the recorded intent, so it sees the same srcPath and
        // outPath extras.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedRequestCode, started.requestCode);
        assertEquals(UpLoadImageActivity.class.getName(), started.intent.getComponent().getClassName());
        UpLoadImageActivity cropper = Robolectric.buildActivity(UpLoadImageActivity.class, started.intent).create().get();
        // onCreate finishes at once, so the result is ready as soon as create returns.
        assertTrue(cropper.isFinishing());
        int result = shadowOf(cropper).getResultCode();
        // Passing back the started intent routes the result to the request code it was started
        // with.
        shadowOf(activity).receiveResult(started.intent, result, shadowOf(cropper).getResultIntent());
        return result;
    }

    private static void assertJpeg(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which gives the type and size without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    @Test
    public void albumPickBecomesHeadJpg() throws Exception {
        DeviceMediaProvider.install();
        ShadowActivity.IntentForResult album = pickFromDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, album.requestCode);
        Uri picked = inMediaStore(galleryImage("landscape.jpg", 320, 200));
        // An album result carries the picked content URI as the data of the returned intent.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));

        File head = new File(imageDir(), "head.jpg");
        // The picked image stays 320x200, because album picks are not cropped.
        assertJpeg(head, 320, 200);
        assertEquals(Collections.singletonList("AndroidCallback.OnPhotoBePickedUp(" + head + ")"), unityMessages());
    }

    @Test
    public void customAlbumPickBecomesChatPhoto() throws Exception {
        DeviceMediaProvider.install();
        ShadowActivity.IntentForResult album = call("OpenCustomAlbum");
        assertEquals(400, album.requestCode);
        Uri picked = inMediaStore(galleryImage("portrait.jpg", 150, 260));
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));

        File chat = new File(imageDir(), "TMP_CHAT_PHOTO.jpg");
        assertJpeg(chat, 150, 260);
        assertEquals(Collections.singletonList("AndroidCallback.OnCustomPhotoBePickedUp(" + chat + ")"), unityMessages());
    }

    @Test
    public void cameraPhotoIsCroppedToHeadJpg() throws Exception {
        ShadowActivity.IntentForResult camera = pickFromDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(200, camera.requestCode);
        shoot(camera, 320, 200);
        // The camera result starts crop code 300, which writes head.jpg; the 320x200 shot becomes
        // 200x200.
        assertEquals(Activity.RESULT_OK, crop(300));

        File head = new File(imageDir(), "head.jpg");
        assertJpeg(head, 200, 200);
        assertEquals(Collections.singletonList("AndroidCallback.OnPhotoBePickedUp(" + head + ")"), unityMessages());
    }

    @Test
    public void customCameraPhotoIsCroppedToChatPhoto() throws Exception {
        ShadowActivity.IntentForResult camera = call("OpenCustomCamera");
        assertEquals(500, camera.requestCode);
        shoot(camera, 150, 260);
        // Crop code 350 writes TMP_CHAT_PHOTO.jpg; the 150x260 shot becomes 150x150.
        assertEquals(Activity.RESULT_OK, crop(350));

        File chat = new File(imageDir(), "TMP_CHAT_PHOTO.jpg");
        assertJpeg(chat, 150, 150);
        assertEquals(Collections.singletonList("AndroidCallback.OnCustomPhotoBePickedUp(" + chat + ")"), unityMessages());
    }

    @Test
    public void cancelledOrFailedStepsSendNothing() throws Exception {
        DeviceMediaProvider.install();
        shadowOf(activity).receiveResult(call("OpenCustomAlbum").intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(call("OpenCustomCamera").intent, Activity.RESULT_CANCELED, null);
        // Cancelled album and camera results start no crop activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // an unreadable capture: the crop answers CANCELED and Unity hears nothing
        ShadowActivity.IntentForResult camera = call("OpenCustomCamera");
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = app.getContentResolver().openOutputStream(output);
        out.write("not an image".getBytes());
        out.close();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The crop decodes null and answers CANCELED, so Unity is sent nothing.
        assertEquals(Activity.RESULT_CANCELED, crop(350));
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void undecodableAlbumPickLeavesNoHeadJpgButStillSendsThePath() throws Exception {
        DeviceMediaProvider.install();
        File head = new File(imageDir(), "head.jpg");
        // An old head.jpg is put there first, to show that the failed decode removes it.
        writeJpeg(new FileOutputStream(head), 10, 10);
        ShadowActivity.IntentForResult album = pickFromDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(inMediaStore(unreadable())));
        // The old file is gone, yet the path is still sent to Unity.
        assertFalse(head.exists());
        assertEquals(Collections.singletonList("AndroidCallback.OnPhotoBePickedUp(" + head + ")"), unityMessages());
    }

    /**
     * Registers a documents provider under the authority, so document URIs built for that
     * authority are recognised.
     */
    private void documentsProvider(String authority) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        info.providerInfo.packageName = authority;
        info.providerInfo.name = "Documents";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    @Test
    public void albumPathForEachUriKind() throws Exception {
        DeviceMediaProvider.install();
        File first = galleryImage("first.jpg", 10, 10);
        File second = galleryImage("second.jpg", 10, 10);
        Uri firstUri = insert(Uri.parse("content://downloads/public_downloads"), first);
        Uri secondUri = inMediaStore(second);

        // A file URI gives its path directly. A media store content URI is looked up by its row
        // id.
        assertEquals(first.getPath(), activity.GetAlbumPath(new Intent().setData(Uri.fromFile(first))));
        assertEquals(second.getPath(), activity.GetAlbumPath(new Intent().setData(secondUri)));

        documentsProvider("com.android.providers.media.documents");
        documentsProvider("com.android.providers.downloads.documents");
        Uri mediaDoc = DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                "image:" + secondUri.getLastPathSegment());
        assertEquals(second.getPath(), activity.GetAlbumPath(new Intent().setData(mediaDoc)));
        Uri downloadDoc = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents",
                firstUri.getLastPathSegment());
        // A plain number as a downloads document id is the downloads row inserted above.
        assertEquals(first.getPath(), activity.GetAlbumPath(new Intent().setData(downloadDoc)));
        // newer downloads providers give the path or a media id instead of a number
        downloadDoc = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + first);
        // A raw: prefix carries the file path itself.
        assertEquals(first.getPath(), activity.GetAlbumPath(new Intent().setData(downloadDoc)));
        downloadDoc = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents",
                "msf:" + secondUri.getLastPathSegment());
        // An msf: prefix carries a media store row id.
        assertEquals(second.getPath(), activity.GetAlbumPath(new Intent().setData(downloadDoc)));

        assertEquals(first.getPath(), activity.getFilePath(Uri.fromFile(first)));
        // getFilePath accepts both a file URI and a downloads content URI.
        assertEquals(first.getPath(), activity.getFilePath(firstUri));
    }

    @Test
    public void storagePathFallsBackToFilesDir() {
        String path = UnityPlayerActivity.getStoragePath(app, "ImageCache");
        // Here the path is getFilesDir, the separator and the folder name, and the call creates
        // the folder.
        assertEquals(app.getFilesDir() + File.separator + "ImageCache", path);
        assertTrue(new File(path).isDirectory());
    }
}
