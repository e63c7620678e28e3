/*
 * Hosts the Unity player as the single main activity and relays its lifecycle, result, permission
 * and intent callbacks to the static MainActivityListener. In onCreate it also starts voice, SDK,
 * battery and notification-service hooks. It runs the photo flows that Unity starts: album picks
 * and crop results arrive in onActivityResult, are resolved to file paths, copied as JPEG into the
 * app's ImageCache directory when needed, and the final path is sent to the Unity object
 * "AndroidCallback". A camera result goes to a crop step first, whose own result comes back
 * through onActivityResult under a different request code.
 */
package com.brimemex.ymht;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.gamefriend.core.init_no_uni.MainActivityListener;
import com.gamefriend.core.init_no_uni.MainActivityListenerDefault;
import com.brimemex.ymht.qcloud.image.UpLoadImageActivity;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;
import com.wm.shh.ymssg.SDKService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity implements ServiceConnection {

    /**
     * Stays null in an instance that finishes early in onCreate, and onDestroy uses that to tell
     * whether the receiver and service binding need undoing.
     */
    private BatteryReceiver receiver = null;

    /**
     * Activity request codes: album and custom album (100, 400) are decoded and saved here; camera
     * codes (200, 500) lead to a crop started with 300 or 350, and those two only report a path to
     * Unity.
     */
    public static final int START_ALBUM_REQUESTCODE = 100;
    public static final int CAMERA_WITH_DATA = 200;
    public static final int CROP_RESULT_CODE = 300;
    public static final int CROP_RESULT_CUSTOME_CODE = 350;
    public static final int CUSTOM_ALBUM_CODE = 400;
    public static final int CUSTOM_CAMERA_CODE = 500;

    /**
     * These permission request codes, and REQUEST_CODE_ASK_PERMISSION (101) declared further down,
     * differ from the activity request codes above.
     */
    public static final int READ_PHONE_STATE = 104;
    public static final int REQUEST_CODE_ACCESS_COURSE_LOCATION = 103;

    public static String TAG = "UnityPlayerActivity";
    /**
     * File names inside the IMAGE_PATH directory: head.jpg serves the plain photo flow and
     * TMP_CHAT_PHOTO.jpg the custom one, while tmp.jpg is the source handed to the crop step.
     */
    public static String TMP_JPG = "tmp.jpg";
    public static String TMP_HEAD = "head.jpg";
    public static String IMAGE_PATH = "ImageCache";
    public static String TMP_CUSTOM = "TMP_CHAT_PHOTO.jpg";

    /**
     * Last battery level and scale from BatteryReceiver, shared statically. total stays 0 until
     * the first broadcast, so a ratio such as 45 * 100 / 100 = 45% needs a check for zero first.
     */
    public static int current;
    public static int total = 0;

    static {
        // Runs once when the class loads, so the listener is registered before any instance
        // reaches the MainActivityListener calls in onCreate.
        MainActivityListener.register(new MainActivityListenerDefault());
    }

    /**
     * onCreate reads this flag, so the permission request there happens only if it is already true
     * when onCreate runs.
     */
    private boolean bEnableRequestPermission = false;

    public void setEnableRequestPermission (boolean bEnable) {
        bEnableRequestPermission = bEnable;
    }

    // 检测多个权限是否授权（Android 6.0及以上）
    private void RequestPermission(Activity context, List<String> permissions, int requestCode) {
        // Skips null entries and permissions already granted, then asks only for the rest in one
        // call. When nothing is missing no request is made, so no permission result callback
        // follows.
        if (context == null || permissions == null) return;

        List<String> needRequests = new ArrayList<>();
        for (int i = 0; i < permissions.size(); ++i) {
            String permission = permissions.get(i);
            if (permission != null && ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                needRequests.add(permission);
            }
        }

        if (needRequests.size() > 0) {
            ActivityCompat.requestPermissions(context, needRequests.toArray(new String[needRequests.size()]), requestCode);
        }
    }

    /**
     * A second instance sees UnityPlayer.currentActivity already set, calls super.onCreate
     * (Android requires it even for an activity about to finish) and finishes at once, keeping the
     * first. requestWindowFeature must come before any content view is set, so it precedes
     * super.onCreate, and the listener's pre and post hooks bracket all setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (UnityPlayer.currentActivity != null) {
            super.onCreate(savedInstanceState);
            finish();
            Log.e("MainActivity", "onCreate twice, finishing new:" + this + ", old:" + UnityPlayer.currentActivity);
            return;
        } else {
            UnityPlayer.currentActivity = this;
        }

        MainActivityListener.onPreCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (bEnableRequestPermission) {
            List<String> needRequests = new ArrayList<>();
            needRequests.add(Manifest.permission.READ_PHONE_STATE);
            needRequests.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            RequestPermission(this, needRequests, REQUEST_CODE_ASK_PERMISSION);
        }

        GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        new SDKService().init(this);
        receiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(
                "android.intent.action.BATTERY_CHANGED");
        registerReceiver(receiver, filter);
        Intent infoService = new Intent(this, NotificationService.class);
        startService(infoService);
        bindService(infoService, this , Context.BIND_AUTO_CREATE);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        MainActivityListener.onPostCreate(savedInstanceState);
    }

    public String getFilePath(Uri uri) {
        String path;
        try {
            if ( uri.getScheme().equals( "file" ) ) {
                path = uri.getPath();
            } else {
                path = getFilePathByUri( uri );
            }
        } catch ( FileNotFoundException e ) {
            path = null;
        }

        return path;
    }

    /**
     * The query returns null when the resolver finds no provider, and then the result is null too.
     */
    private String getFilePathByUri(Uri uri) throws FileNotFoundException {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // Reads column 1 of the first row of the provider's default projection, so the result
            // depends on that provider's column order. No cursor or no row gives null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(1);
            }
            cursor.close();
        }

        return  path;
    }

    /**
     * A mounted external store gives the app's external files directory for child, otherwise
     * "files/" + child under internal storage. The directory is created if missing, so callers can
     * write into it at once. For child "ImageCache" the result ends in files/ImageCache on either
     * branch.
     */
    public static String getStoragePath(Context mContext, String child) {
        // 外部存储卡状态
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalDir = mContext.getExternalFilesDir(child);
            path = externalDir.getAbsolutePath();
        } else {
            path = mContext.getFilesDir() + File.separator + child;
        }
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }
        Log.d(TAG, path);
        return path;
    }

    /**
     * The listener sees every result first, whatever the code or outcome; only RESULT_OK is
     * handled here, so a cancelled pick or crop sends nothing to Unity. Each case builds its path
     * through getStoragePath, which also makes sure the ImageCache directory exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainActivityListener.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case CROP_RESULT_CUSTOME_CODE:
                    UnityPlayer.UnitySendMessage("AndroidCallback", "OnCustomPhotoBePickedUp", getStoragePath(this,IMAGE_PATH) + File.separator +TMP_CUSTOM);
                    break;
                case CAMERA_WITH_DATA:
                    startCropImageActivity(getStoragePath(this,IMAGE_PATH) + File.separator + TMP_JPG,CROP_RESULT_CODE);
                    break;
                case START_ALBUM_REQUESTCODE:
                    String path = GetAlbumPath(data);
                    Log.e(TAG, "ablum path:"+path);
                    // A null path or an undecodable file gives a null bitmap; saveBitmap then
                    // writes nothing, yet Unity still receives the head path.
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    String head = getStoragePath(this,IMAGE_PATH) + File.separator + TMP_HEAD;
                    saveBitmap(bmp, head);
                    UnityPlayer.UnitySendMessage("AndroidCallback","OnPhotoBePickedUp",head);
                    break;
                case CUSTOM_ALBUM_CODE:
                    Bitmap bitmap = BitmapFactory.decodeFile(GetAlbumPath(data));
                    String customPath = getStoragePath(this,IMAGE_PATH) + File.separator + TMP_CUSTOM;
                    saveBitmap(bitmap,customPath);
                    UnityPlayer.UnitySendMessage("AndroidCallback","OnCustomPhotoBePickedUp",customPath);
                    break;
                case CUSTOM_CAMERA_CODE:
                    startCropImageActivity(getStoragePath(this,IMAGE_PATH) + File.separator + TMP_JPG,CROP_RESULT_CUSTOME_CODE);
                    break;
                case CROP_RESULT_CODE:
                    UnityPlayer.UnitySendMessage("AndroidCallback","OnPhotoBePickedUp",getStoragePath(this,IMAGE_PATH) + File.separator + TMP_HEAD);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Document URIs exist from KitKat (API 19) on, so older systems go straight to a plain content
     * query.
     */
    public String GetAlbumPath(Intent data) {
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            imagePath = handleImageOnKitKat(data);
        } else {
            imagePath = handleImageBeforeKitKat(data);
        }

        return imagePath;
    }

    @TargetApi(19)
    private String handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 取出冒號後面的部分作為id
                String id[] = docId.split(":");
                String selection = MediaStore.Images.Media._ID + "=" + id[1];

                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Newer systems give "raw:" and the file's path, or "msf:" and a media store id.
                if (docId.startsWith("raw:")) {
                    imagePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    imagePath = getImagePath(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Long.valueOf(docId.substring(4))), null);
                } else {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Before KitKat the picked URI is queried directly and its data column is read.
     */
    private String handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        return getImagePath(uri, null);
    }

    /**
     * Reads the MediaStore DATA column from the first matching row; no cursor or no row gives
     * null.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The old file is removed before the null check, so a null bitmap still clears any earlier
     * image at path. The bitmap is written as JPEG at quality 100, and the stream is closed in
     * finally whether or not the write failed.
     */
    private void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        FileOutputStream out = null;
        if ( bitmap == null ) {
            Log.e( TAG, "【SAVE】 bitmap is null." );
            return;
        }
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        }catch (IOException e){
            e.printStackTrace();
            // A failed write leaves no partial file at path, as a null bitmap leaves none.
            file.delete();
        }finally {
            if (out != null){
                try {
                    out.close();
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The crop step's result comes back to onActivityResult with the given requestCode, which
     * picks the Unity message to send.
     */
    private void startCropImageActivity(String srcPath,int requestCode) {
        UpLoadImageActivity.startActivity(this, srcPath, requestCode);
    }

    /**
     * Used by onCreate for its phone state and storage request; results for it reach
     * onRequestPermissionsResult and are passed to the listener.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 101;


    /**
     * Here and in the other lifecycle overrides, super runs before the listener. An exception from
     * either is logged as a warning instead of crashing, and one thrown by super skips the
     * listener call.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart!!!!!");
        try {
            super.onStart();
            MainActivityListener.onStart();
        }catch (Exception e){
            Log.w(TAG, "onStart Exception:"+e.toString());
        }

    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart!!!!!");
        try {
            super.onRestart();
            MainActivityListener.onRestart();
        }catch (Exception e){
            Log.w(TAG, "onRestart Exception:"+e.toString());
        }

    }

    /**
     * Unregistering and unbinding come before super.onDestroy. An exception from either skips
     * super and the listener hook, and is only logged.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy!!!!!");
        try {
            // A second instance finished in onCreate and registered nothing.
            if (receiver != null) {
                unregisterReceiver(receiver);
                unbindService(this);
            }
            super.onDestroy();
            MainActivityListener.onDestroy();
        }catch (Exception e){
            Log.w(TAG, "onDestroy Exception:"+e.toString());
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause!!!!!");
        try {
            super.onPause();
            MainActivityListener.onPause();
        }catch (Exception e){
            Log.w(TAG, "onPause Exception:"+e.toString());
        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume!!!!!");
        try {
            super.onResume();
            MainActivityListener.onResume();
        }catch (Exception e){
            Log.w(TAG, "onResume Exception:"+e.toString());
        }

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop!!!!!");
        try {
            super.onStop();
            MainActivityListener.onStop();
        }catch (Exception e){
            Log.w(TAG, "onStop Exception:"+e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivityListener.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus );
    }

    @Override
    public void onSaveInstanceState ( Bundle savedInstanceBundle ) {
        super.onSaveInstanceState( savedInstanceBundle );
        Log.i("GCloud", "onSaveInstanceState");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent( event );
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent event) {
        return super.onKeyUp( keycode, event );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MainActivityListener.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MainActivityListener.onBackPressed();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        MainActivityListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The binder is ignored; the BIND_AUTO_CREATE binding ties NotificationService to this
     * activity until onDestroy unbinds it.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) { }

    @Override
    public void onServiceDisconnected(ComponentName name) { }

    /**
     * Registered for the battery-changed action in onCreate, it copies level and scale into the
     * static current and total fields.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras leave the previous values in place. getInt gives 0 for an absent key,
            // so a broadcast without "scale" sets total back to 0.
            if (intent != null && intent.getExtras() != null) {
                current = intent.getExtras().getInt("level");// 获得当前电量
                total = intent.getExtras().getInt("scale");// 获得总电量
            }
        }
    }
}
