/*
 * Drives SDKService's jniCall dispatcher under Robolectric: each test passes a function name and
 * parameter string through call(), then checks what results, such as a dialog, a started activity,
 * a broadcast, the clipboard, notifications, error logs or the messages sent to Unity. Helpers
 * write blank JPEGs into the cache directory, filter ShadowLog entries and fetch the newest
 * dialog. Some tests instead read fields of SDKService.instance by reflection, call its sign-in
 * callbacks, or call its static JSON converters directly. DeviceScanner replaces
 * MediaScannerConnection.scanFile only in the test that names it in @Config, and its recorded list
 * must be cleared first because it is static.
 */
package com.wm.shh.ymssg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brimemex.ymht.DeviceMediaProvider;
import com.brimemex.ymht.LaunchedApp;
import com.brimemex.ymht.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Inherits app, activity, idle() and unityMessages() from LaunchedApp; every test reads results
 * through them.
 */
public class SDKServiceTest extends LaunchedApp {

    /**
     * Tests go through this pair rather than jniCall alone, so idle() runs after every call before
     * any assertion looks at the outcome.
     */
    private void call(String func, String paramJson) {
        SDKService.jniCall(func, paramJson);
        idle();
    }

    /**
     * The cast assumes the newest dialog shown is an AlertDialog; a second showQuit or pickImage
     * call makes a new dialog, so callers fetch it again.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Writes a blank width×height bitmap as a quality-90 JPEG under the given cache name,
     * replacing any earlier file of that name, so decoding it gives back the same size.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Keeps only entries whose priority equals level exactly, so logs(TAG, Log.ERROR) leaves out
     * warnings and info lines.
     */
    private List<String> logs(String tag, int level) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level) found.add(item.msg);
        }
        return found;
    }

    @Test
    public void showQuitAsksAndOnlyOkFinishes() {
        // Round one presses Cancel: the dialog closes and the activity keeps running.
        call("showQuit", "{}");
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.exit_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.exit_info), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.exit_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Round two needs a fresh dialog, and only OK makes the activity finish.
        call("showQuit", "{}");
        dialog = latestDialog();
        assertEquals(activity.getString(R.string.exit_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickersStartAlbumAndCamera() {
        // The album button starts a pick with request code 100, and the camera button starts a
        // capture with 200. OpenCustomAlbum and OpenCustomCamera skip the dialog and use 400 and
        // 500.
        call("pickImage", "{}");
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.open_type), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.album), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.camare), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertPick(100);
        call("OpenCustomAlbum", "");
        assertPick(400);

        call("pickImage", "{}");
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertCapture(200);
        call("OpenCustomCamera", "");
        assertCapture(500);
    }

    /**
     * getNextStartedActivityForResult takes each started intent off the queue, so the checks must
     * run in the order the activities were started.
     */
    private void assertPick(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
    }

    /**
     * The capture writes to a file-provider content URI, and the intent must carry the read-grant
     * flag so the camera app can use that URI.
     */
    private void assertCapture(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(Uri.parse("content://com.brimemex.ymht.fileprovider/files/ImageCache/tmp.jpg"),
                started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveImageToGalleryWritesScansAndTellsUnity() throws Exception {
        File source = image("shot.jpg", 40, 30);
        // The parameter is a plain file path, not JSON.
        call("SaveImageToGallery", source.getPath());

        // The first broadcast is the media scan of the copy; that copy sits directly in external
        // storage and decodes at the source width, 40.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        assertEquals(Environment.getExternalStorageDirectory(), saved.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals(40, options.outWidth);
        assertEquals(Collections.singletonList("PlatformListener.OnSaveImageToGallery()"), unityMessages());

        // a path that is no image saves nothing
        call("SaveImageToGallery", new File(app.getCacheDir(), "missing.jpg").getPath());
        // Counts only names ending in .jpg: still one, and Unity got no second message, so a
        // missing source writes nothing and reports nothing.
        assertEquals(1, Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void copyToClipboardByNameEnding() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both the plain name and the Game-prefixed name copy the raw parameter text.
        call("CopyToClipboard", "hello");
        assertEquals("hello", clipboard.getText().toString());
        call("GameCopyToClipboard", "again");
        assertEquals("again", clipboard.getText().toString());
    }

    @Test
    public void initMidasTakesTheSessionFieldsInOrder() {
        SDKService service = SDKService.instance;
        call("InitMidasOnCreate", "{\"openId\":\"o\",\"openKey\":\"k\",\"sessionType\":\"st\",\"sessionId\":\"si\","
                + "\"pf\":\"p\",\"pfKey\":\"pk\"}");
        // Fields are compared by reflection in the order the JSON keys are taken.
        String[] fields = {"openId", "openKey", "sessionType", "sessionId", "pf", "pfKey"};
        String[] values = {"o", "k", "st", "si", "p", "pk"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], ReflectionHelpers.getField(service, fields[i]));
        }
        // a missing key stops the run: earlier fields are taken, later ones keep their values
        call("PayInitMidasOnCreate", "{\"openId\":\"o2\",\"openKey\":\"k2\",\"pf\":\"p2\"}");
        assertEquals("o2", ReflectionHelpers.getField(service, "openId"));
        assertEquals("k2", ReflectionHelpers.getField(service, "openKey"));
        assertEquals("p", ReflectionHelpers.getField(service, "pf"));
        // Text that is not JSON leaves every field as it was.
        call("InitMidasOnCreate", "not json");
        assertEquals("o2", ReflectionHelpers.getField(service, "openId"));
    }

    @Test
    public void purchaseAndTrackEventParseOrOnlyLog() {
        // With key serverID, one error line is logged holding order o1 and server 7. The second
        // request, with serverId, adds no error line, which is why the count is 1.
        call("PurchaseByPwrd", "{\"productId\":\"gem\",\"gameOrderId\":\"o1\",\"gameRoleId\":\"r1\",\"serverID\":7,"
                + "\"gamePaySuccessUrl\":\"http://127.0.0.1/ok\",\"gameExtraInfo\":\"x\"}");
        call("PurchaseByPwrd", "{\"productId\":\"gem\",\"gameOrderId\":\"o2\",\"gameRoleId\":\"r1\",\"serverId\":7,"
                + "\"gamePaySuccessUrl\":\"u\",\"gameExtraInfo\":\"x\"}");
        List<String> errors = logs(SDKService.TAG, Log.ERROR);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("gameOrderId : o1") && errors.get(0).contains("gameServerId : 7"));

        // The expected list below starts after the purchase line. A JSON-object parameter logs two
        // lines: the parameter, then the whole request.
        call("TrackEventByPwrd", "{\"function\":\"trackEventAD\",\"functionName\":\"ad\","
                + "\"parameter\":\"{\\\"level\\\":3,\\\"tags\\\":[\\\"a\\\"]}\"}");
        // An empty parameter logs only the request line.
        call("TrackEventByPwrd", "{\"function\":\"trackEventRoleLogin\",\"functionName\":\"login\",\"parameter\":\"\"}");
        // A missing parameter key logs nothing at error level.
        call("TrackEventByPwrd", "{\"function\":\"trackEventRoleLogin\",\"functionName\":\"login\"}");
        // An array parameter logs only the parameter line, with no request line.
        call("TrackEventByPwrd", "{\"function\":\"trackEventAD\",\"functionName\":\"ad\",\"parameter\":\"[1]\"}");
        errors = logs(SDKService.TAG, Log.ERROR);
        assertEquals(Arrays.asList("TrackEventByPwrd parametor : {\"level\":3,\"tags\":[\"a\"]}",
                "Android TrackEventByPwrd: {\"function\":\"trackEventAD\",\"functionName\":\"ad\","
                        + "\"parameter\":\"{\\\"level\\\":3,\\\"tags\\\":[\\\"a\\\"]}\"}",
                "Android TrackEventByPwrd: {\"function\":\"trackEventRoleLogin\",\"functionName\":\"login\",\"parameter\":\"\"}",
                "TrackEventByPwrd parametor : [1]"), errors.subList(1, errors.size()));
    }

    /**
     * Adds one row holding a file path and MIME type to the external images table, which
     * GetRecentlyPhoto reads.
     */
    private void addToMediaStore(String path, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void recentPhotosNewestFirstAtMostEleven() {
        // DeviceMediaProvider is installed before the first query. With no rows, the answer is
        // empty parentheses.
        DeviceMediaProvider.install();
        call("GetRecentlyPhoto", "");
        addToMediaStore("/sdcard/DCIM/a.gif", "image/gif");
        addToMediaStore("/sdcard/DCIM/b.png", "image/png");
        addToMediaStore("/sdcard/DCIM/c.jpg", "image/jpeg");
        // The gif is left out, and c.jpg comes before b.png because newer rows come first.
        call("GetRecentlyPhoto", "");
        for (int i = 0; i < 12; i++) {
            addToMediaStore("/sdcard/DCIM/n" + i + ".jpg", "image/jpeg");
        }
        // Fourteen images qualify, but only eleven are sent: n11 down to n1. n0, c.jpg and b.png
        // drop off.
        call("GetRecentlyPhoto", "");

        // Builds the expected list as space-separated paths, newest first.
        StringBuilder eleven = new StringBuilder("/sdcard/DCIM/n11.jpg");
        for (int i = 10; i >= 1; i--) eleven.append(" /sdcard/DCIM/n").append(i).append(".jpg");
        assertEquals(Arrays.asList("AndroidCallback.OnRecentlyPhoto()",
                "AndroidCallback.OnRecentlyPhoto(/sdcard/DCIM/c.jpg /sdcard/DCIM/b.png)",
                "AndroidCallback.OnRecentlyPhoto(" + eleven + ")"), unityMessages());
    }

    @Test
    public void compressPictureDownsamplesOrAnswersEmpty() throws Exception {
        File big = image("big.jpg", 2000, 1000);
        // The parameter is a source path and an output name separated by one space; the result
        // goes to cacheDir/name.jpg.
        call("CompressPicAndSendToUnity", big.getPath() + " small");
        File out = new File(app.getCacheDir(), "small.jpg");
        Bitmap small = BitmapFactory.decodeFile(out.getPath());
        // 2000×1000 is halved to 1000×500, and 1600×1600 is halved to 800.
        assertEquals(1000, small.getWidth());
        assertEquals(500, small.getHeight());
        File square = image("square.jpg", 1600, 1600);
        call("CompressPicAndSendToUnity", square.getPath() + " squareSmall");
        File squareOut = new File(app.getCacheDir(), "squareSmall.jpg");
        assertEquals(800, BitmapFactory.decodeFile(squareOut.getPath()).getWidth());

        // These cover three bad inputs, in order: a missing source, no output name, and too many
        // words. Together they add exactly one empty OnDownloadPhoto() message.
        call("CompressPicAndSendToUnity", new File(app.getCacheDir(), "missing.jpg") + " none");
        call("CompressPicAndSendToUnity", big.getPath());
        call("CompressPicAndSendToUnity", big.getPath() + " a b");
        assertEquals(Arrays.asList("AndroidCallback.OnDownloadPhoto(" + out + ")",
                "AndroidCallback.OnDownloadPhoto(" + squareOut + ")", "AndroidCallback.OnDownloadPhoto()"),
                unityMessages());
    }

    /** The device's media scanner: it scans each path and calls back, as a phone does. */
    @Implements(MediaScannerConnection.class)
    public static class DeviceScanner {
        /**
         * Each entry is "path mime". The list is static, so it lives across tests until cleared.
         */
        static final List<String> scanned = new ArrayList<>();

        /**
         * Replaces the real scan. It reports each path to the callback at once with a null URI,
         * indexes mimeTypes in step with paths, and fails on a null callback.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (int i = 0; i < paths.length; i++) {
                scanned.add(paths[i] + " " + mimeTypes[i]);
                callback.onScanCompleted(paths[i], null);
            }
        }
    }

    @Test
    @Config(shadows = DeviceScanner.class)
    public void scanMediaPathAsPng() {
        DeviceScanner.scanned.clear();
        // A .png path is scanned as image/png, and completion sends one message.
        call("DoScanMediaPath", "/sdcard/Pictures/shot.png");
        assertEquals(Collections.singletonList("/sdcard/Pictures/shot.png image/png"), DeviceScanner.scanned);
        assertEquals(Collections.singletonList("AndroidCallback.OnScanMediaPathComplete()"), unityMessages());
    }

    @Test
    public void notificationsPostAndClear() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        call("notification", "{\"title\":\"Energy full\",\"content\":\"Come back\"}");
        call("notification", "{\"title\":\"Event\",\"content\":\"Starts now\"}");
        // Cut-off JSON posts nothing, so two notifications remain.
        call("notification", "{\"title\":");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        List<String> texts = new ArrayList<>();
        for (Notification n : shown) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorted so the check does not depend on the order getAllNotifications returns them in.
        Collections.sort(texts);
        assertEquals(Arrays.asList("Energy full/Come back", "Event/Starts now"), texts);

        // Unity passes null to a call without parameters
        call("cleanNotification", null);
        // Clearing removes both posted notifications.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void ignoredAndUnknownNames() {
        // RecordEvent is accepted silently. An unknown name sends nothing and logs one error line
        // naming it.
        call("RecordEvent", "level_up");
        call("NoSuchCall", "{}");
        assertTrue(unityMessages().isEmpty());
        assertEquals(Collections.singletonList("error jni call: func=NoSuchCall"), logs(SDKService.TAG, Log.ERROR));
    }

    @Test
    public void signInCallbacksReachUnity() throws Exception {
        SDKService service = SDKService.instance;
        // Each callback becomes an OnCallResult message whose JSON holds func and json. onExit is
        // reported under func onLogout, and onPay reports "1" instead of the order object.
        service.onLogin("{\"uid\":1}");
        service.onLogout("bye");
        service.onExit("exit");
        service.onChangeAccount("acc");
        service.onPay(new JSONObject("{\"order\":\"o1\"}"));
        List<String> results = new ArrayList<>();
        for (String message : unityMessages()) {
            assertTrue(message.startsWith("AndroidCallback.OnCallResult("));
            // Index 29 skips the text "AndroidCallback.OnCallResult(", and the final character,
            // the ")", is dropped.
            JSONObject json = new JSONObject(message.substring(29, message.length() - 1));
            results.add(json.getString("func") + ":" + json.getString("json"));
        }
        assertEquals(Arrays.asList("onLogin:{\"uid\":1}", "onLogout:bye", "onLogout:exit", "onChangeAccount:acc",
                "onPay:1"), results);
    }

    @Test
    public void jsonHelpersFlattenOrKeepTypes() throws Exception {
        JSONObject json = new JSONObject("{\"a\":[1,[2]],\"b\":{\"c\":true},\"d\":null,\"e\":\"s\"}");
        // toMap turns every value into a string: arrays and objects print as Java lists and maps,
        // and JSON null becomes "null". A null object gives an empty map, and toList flattens
        // array elements the same way.
        Map<String, String> flat = SDKService.toMap(json);
        assertEquals("[1, [2]]", flat.get("a"));
        assertEquals("{c=true}", flat.get("b"));
        assertEquals("null", flat.get("d"));
        assertEquals("s", flat.get("e"));
        assertTrue(SDKService.toMap(null).isEmpty());
        assertEquals(Arrays.asList("{x=1}", "[y]"), SDKService.toList(new JSONArray("[{\"x\":1},[\"y\"]]")));

        // toMap1 and toList1 keep the types: nested lists and maps, Integer and Double numbers,
        // and JSONObject.NULL for null.
        Map<String, Object> typed = SDKService.toMap1(json);
        assertEquals(Arrays.asList(1, Collections.singletonList(2)), typed.get("a"));
        assertEquals(Collections.singletonMap("c", true), typed.get("b"));
        assertEquals(JSONObject.NULL, typed.get("d"));
        assertTrue(SDKService.toMap1(null).isEmpty());
        assertEquals(Arrays.asList(Collections.singletonMap("x", 1), 2.5),
                SDKService.toList1(new JSONArray("[{\"x\":1},2.5]")));

        Hashtable<String, Integer> table = new Hashtable<>();
        table.put("k", 1);
        // valueOf gives a HashMap equal to the table, and null for null.
        assertEquals(new HashMap<>(table), SDKService.valueOf(table));
        assertNull(SDKService.valueOf(null));
    }
}
