/*
 * Bridges calls from the Unity game to Android features and sends results back to Unity. A static
 * entry takes a function name and a parameter string and queues them on a Handler built in init.
 * The handler dispatches each call by name on the UI thread to dialogs, album and camera intents,
 * the clipboard, gallery saving, recent-photo listing, image compression, media scanning and
 * notifications. Results reach Unity through UnitySendMessage, mostly on the "AndroidCallback"
 * object. init must run before any jniCall, because it sets the static instance, the activity and
 * the handler that doCall relies on.
 */
package com.wm.shh.ymssg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.brimemex.ymht.NotificationService;
import com.brimemex.ymht.R;
import com.brimemex.ymht.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKService {

    /**
     * Set only by init; jniCall dereferences it, so a call that arrives before init throws
     * NullPointerException.
     */
    public static SDKService instance;

    public static final String TAG = "SDKService";

    /**
     * The only message code handleMessage acts on; any other what value is ignored.
     */
    public final static int MSG_FUNC_CALL = 301;

    /**
     * Static so that static helpers and the anonymous listeners and runnables below all reach the
     * same activity that init stored.
     */
    private static Activity unity3DActivity;

    /**
     * Built in init with the no-argument Handler constructor, which binds to the Looper of the
     * calling thread, so init has to run on a thread that has a Looper.
     */
    public Handler handler = null;

    public boolean isPwrdInited = false;

    /**
     * openId through pfKey start empty and are filled only by InitMidasOnCreate.
     */
    private String openId = "";

    private String openKey = "";

    private String sessionId = "";

    private String sessionType = "";

    private String offerId = "";

    private String pf = "";

    private String pfKey = "";

    private boolean isPandoraPay = false;

    /**
     * ParamJson and FunctionName are the Bundle keys that doCall writes and handleMessage reads
     * back, so both sides must use these same constants.
     */
    public static final String ParamJson = "paramJson";

    public static final String FunctionName = "FunctionName";

    private static final int WeChatTimeLineCode = 113;

    private static final int WeChatSessionCode = 112;

    private static final int DFGA_APPID = 1236;

    private static final int DFGA_CHANNEL = 3;//渠道

    private static final int DFGA_TASKID = 3;//任务ID

    // unity方法调用，转到handler所在线程处理
    public static void jniCall(String funcName, String paramJson) {
        // Logs only the parameter length, and treats a null parameter as length 0 instead of
        // failing.
        Log.d(TAG, "jniCall:" + funcName + ", paramJson length:" + (paramJson == null ? 0 : paramJson.length()));
        instance.doCall(funcName, paramJson);
    }

    private void doCall(String funcName, String paramJson) {
        Message msg = new Message();
        msg.what = MSG_FUNC_CALL;
        Bundle data = new Bundle();
        data.putString(ParamJson, paramJson);
        data.putString(FunctionName, funcName);
        msg.setData(data);
        // sendMessage only queues the message, so jniCall returns before the call runs; calls
        // queued on the same handler run in the order they were sent.
        handler.sendMessage(msg);
    }

    /**
     * Order matters: instance and the activity are stored first so that initSDK and PlatformHelper
     * can use them, and the handler is created last, so a jniCall that arrives before this method
     * ends would hit a null handler in doCall.
     */
    public void init(Activity unity3DActivity) {
        instance = this;
        SDKService.unity3DActivity = unity3DActivity;
        initSDK();

        PlatformHelper.getInstance().init(unity3DActivity);
        handler = new Handler() {

            public void handleMessage(Message msg) {
                // The Throwable catch keeps a failing call from escaping handleMessage. Because
                // runOnUiThread runs the runnable at once when already on the UI thread, a
                // main-thread handler also covers exceptions thrown inside the dispatched method.
                try {
                    switch (msg.what) {
                        case MSG_FUNC_CALL:
                            Bundle data = msg.getData();
                            String funcName = data.getString(FunctionName);
                            String paramJson = data.getString(ParamJson);
                            onFuncCall(funcName, paramJson);
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };


    }

    // 通过action调用sdk相关方法
    public void onFuncCall(final String func, final String paramJson) {
        // Dispatch is an if-chain where the first match wins. Some branches use endsWith instead
        // of equals, so for example both "CopyToClipboard" and "xCopyToClipboard" reach
        // CopyToClipboard. A null func throws NullPointerException at the first equals.
        Runnable runnable = new Runnable() {

            public void run() {
                // paramJson may be null for calls without parameters.
                Log.d(TAG, "----onFuncCall: func=" + func + "  -----paramJson length:" + (paramJson == null ? 0 : paramJson.length()));
                if (func.equals("showQuit")) {
                    showQuit(paramJson);
                } else if (func.equals("pickImage")) {
                    pickImage(paramJson);
                } else if (func.equals("OpenCustomAlbum")) {
                    OpenCustomAlbum();
                } else if (func.equals("OpenCustomCamera")) {
                    OpenCustomCamera();
                } else if (func.equals("RecordEvent")) {
                    // RecordEvent 调用被忽略
                } else if (func.equals("SaveImageToGallery")) {
                    SaveImageToGallery(unity3DActivity, paramJson);
                } else if (func.endsWith("CopyToClipboard")) {
                    CopyToClipboard(paramJson);
                } else if (func.endsWith("InitMidasOnCreate")) {
                    InitMidasOnCreate(paramJson);
                } else if (func.equals("PurchaseByPwrd")) {
                    PurchaseByPwrd(paramJson);
                } else if (func.equals("TrackEventByPwrd")) {
                    TrackEventByPwrd(paramJson);
                } else if (func.equals("OnOpenCustomer")) {
                    OnOpenCustomer(paramJson);
                } else if (func.equals("OpenUserCenter")) {
                    OpenUserCenter(paramJson);
                } else if (func.endsWith("GetRecentlyPhoto")) {
                    GetRecentlyPhoto();
                } else if (func.endsWith("CompressPicAndSendToUnity")){
                    CompressPicAndSendToUnity(paramJson);
                } else if (func.endsWith("DoScanMediaPath")){
                    DoScanMediaPath(paramJson);
                } else if (func.equals("notification")){
                    // The raw paramJson string is passed through unchanged.
                    NotificationService.showNotification(paramJson);
                } else if (func.equals("cleanNotification")){
                    NotificationService.cleanAll();
                } else {
                    Log.e(TAG, "error jni call: func=" + func);
                }
            }
        };
        // Runs immediately if this is already the UI thread, otherwise posts to it, so every
        // dispatched method touches views and the activity only from the UI thread.
        unity3DActivity.runOnUiThread(runnable);
    }

    @SuppressLint("NewApi")
    public void CopyToClipboard(String text) {
        // The whole parameter string is placed on the clipboard as-is; it is not parsed as JSON.
        ClipboardManager cmb = (ClipboardManager) unity3DActivity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(text);
    }

    private void RecordEvent(String str_event) {
        Log.i("android record", "Android RecordEvent: " + str_event);
    }

    /**
     * paramJson is not read. The positive button opens the album and the negative button opens the
     * camera; each dismisses the dialog first, and the result comes back to the activity's
     * onActivityResult under the request code that startAlbum or startCapture passes.
     */
    private void pickImage(String paramJson) {
        String str_openType = unity3DActivity.getResources().getString(R.string.open_type);
        String str_album = unity3DActivity.getResources().getString(R.string.album);
        String str_camare = unity3DActivity.getResources().getString(R.string.camare);

        AlertDialog.Builder builder = new AlertDialog.Builder(unity3DActivity);
        builder.setTitle(str_openType);

        builder.setPositiveButton(str_album, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                startAlbum();
            }
        });
        builder.setNegativeButton(str_camare, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                startCapture();
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    private String getVersionName() {
        try {
            // Looking up the app's own package; if that lookup fails, the fixed string "1.0.0" is
            // returned instead.
            PackageInfo packageInfo = unity3DActivity.getPackageManager().getPackageInfo(unity3DActivity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }

    public void LoginWithPwrdSDK() {
        Log.d(TAG, "LoginWithPwrdSDK android ");
        if (isPwrdInited == false) {
            return;
        }
    }

    public void LogoutWithPwrdSDK() {
        Log.d(TAG, "LogoutWithPwrdSDK android ");
        if (isPwrdInited == false) {
            return;
        }
    }

    // 初始化sdk
    public void initSDK() {
        Log.d(TAG, "init SDK");
        initPwrd();
        Log.d(TAG, "init  SDK--end");
    }

    public void initPwrd() {


    }

    public String getPwrdUDID() {
        return null;
    }


    public void QueryProductList() {
        if (isPwrdInited == false) {
            return;
        }

    }

    public void PurchaseByPwrd(String paramJson) {

        try {
            // Every field is read with get, which throws JSONException when a key is absent, so
            // one missing key skips the log line and is only printed as a stack trace.
            JSONObject json = new JSONObject(paramJson);
            String productId = json.get("productId").toString();
            String gameOrderId = json.get("gameOrderId").toString();
            String gameRoleId = json.get("gameRoleId").toString();
            String gameServerId = json.get("serverID").toString();
            String gamePaySuccessUrl = json.get("gamePaySuccessUrl").toString();
            String gameExtraInfo = json.get("gameExtraInfo").toString();

            Log.e(TAG, "PurchaseByPwrd--- productId : " + productId + ", gameOrderId : " + gameOrderId
                    + ", gameRoleId : " + gameRoleId + ", gameServerId : " + gameServerId + ", gamePaySuccessUrl : " + gamePaySuccessUrl + ", gameExtraInfo : " + gameExtraInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void TrackEventByPwrd(String paramJson) {

        try {
            JSONObject json = new JSONObject(paramJson);
            // toString never yields null here, so only isEmpty decides the empty case below. A
            // parameter that is not object text, including the literal "null", makes the
            // JSONObject constructor throw, and the catch skips the rest of the method.
            String strFuncType = json.get("function").toString();
            String strFunctionType = json.get("functionName").toString();
            String strParameter = json.get("parameter").toString();
            JSONObject parameterJsonObj = null;
            if (strParameter == null || strParameter == "" || strParameter.isEmpty()) {
                // parameter是空可以不传
            } else {
                Log.e(TAG, "TrackEventByPwrd parametor : " + strParameter);
                parameterJsonObj = new JSONObject(strParameter);
            }
            // toMap returns an empty map when parameterJsonObj is null, so an omitted parameter is
            // handled without a null check.
            HashMap<String, String> paramMap = toMap(parameterJsonObj);
            Log.e(TAG, "Android TrackEventByPwrd: " + json.toString());
            // trackEventAD converts the parameter with toMap1, which keeps nested values as typed
            // Maps and Lists. The role cases and any unknown function name fall out of the switch
            // with no further work.
            switch (strFuncType){
                case "trackEventAD":
                    toMap1(parameterJsonObj);
                    break;
                case "trackEventRoleLoginError":
                case "trackEventRoleLogin":
                case "trackEventRoleLogout":
                case "trackEventRoleUpdate":
                case "trackEventRoleCreate":
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies a Dictionary such as a Hashtable into a new HashMap sized to the dictionary's entry
     * count. A null dictionary yields null rather than an empty map.
     */
    public static <K, V> Map<K, V> valueOf(Dictionary<K, V> dictionary) {
        if (dictionary == null) {
            return null;
        }

        Map<K, V> map = new HashMap<K, V>(dictionary.size());

        Enumeration<K> keys = dictionary.keys();
        while (keys.hasMoreElements()) {
            K key = keys.nextElement();
            map.put(key, dictionary.get(key));
        }

        return map;
    }

    /**
     * Flattens one level into strings, while nested objects and arrays are first converted
     * recursively and then stringified by Java's collection toString. For example,
     * {"x":{"a":1},"y":[1,2]} gives x -> "{a=1}" and y -> "[1, 2]", not JSON text. A JSON null
     * becomes the string "null", and a null object gives an empty map.
     */
    public static HashMap<String, String> toMap(JSONObject object)
            throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        if (object == null) {
            return map;
        }

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value.toString());
        }
        return map;
    }

    /**
     * Array counterpart of toMap: every element becomes a string the same way, and element order
     * is kept.
     */
    public static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value.toString());
        }
        return list;
    }

    /**
     * Unlike toMap, values keep their types: numbers, strings and booleans stay as returned by
     * JSONObject.get, JSON null stays JSONObject.NULL, and nested objects and arrays become
     * HashMap and List.
     */
    public static HashMap<String, Object> toMap1(JSONObject object)
            throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (object == null) {
            return map;
        }
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList1((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap1((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Typed array counterpart of toMap1, with element order preserved.
     */
    public static List<Object> toList1(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList1((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap1((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }


    public void startAlbum() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            // ACTION_PICK on the external images URI opens a gallery chooser. A missing handler
            // activity throws ActivityNotFoundException, which the catch only prints.
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            unity3DActivity.startActivityForResult(intent, UnityPlayerActivity.START_ALBUM_REQUESTCODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OpenCustomAlbum() {
        try {

            Intent intent = new Intent();
            // 开启Pictures画面Type设定为image
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            // 取得相片后返回本画面
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Same picker as startAlbum but with a different request code, so the activity can
            // tell which flow the picked image belongs to.
            unity3DActivity.startActivityForResult(intent, UnityPlayerActivity.CUSTOM_ALBUM_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startCapture() {
        try {
            if (unity3DActivity == null) {
                Log.e(TAG, "open custom camera fail.");
            }


            Intent intent = new Intent();
            // 指定调用相机拍照
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            // The directory must exist before the camera app writes the tmp JPG into it; mkdirs
            // creates any missing parents, and its result is not checked.
            File file = new File(UnityPlayerActivity.getStoragePath(unity3DActivity, UnityPlayerActivity.IMAGE_PATH));
            if (!file.exists()) {
                file.mkdirs(); //多层目录循环创建
            }
            String filePath = UnityPlayerActivity.getStoragePath(unity3DActivity, UnityPlayerActivity.IMAGE_PATH);
            filePath += File.separator + UnityPlayerActivity.TMP_JPG;
            File tmp = new File(filePath);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // 传递MediaStore.EXTRA_OUTPUT设置图片的保存路径
                intent.putExtra("return-data", false);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("noFaceDetection", true); // no face detection
            } else {
                //判断版本是否在7.0以上

                //>7.0底下使用这种写法！
                Uri uri = FileProvider.getUriForFile(unity3DActivity, "com.brimemex.ymht.fileprovider", tmp);
                //添加权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }

            // The photo is written to the tmp path given in EXTRA_OUTPUT, so the result handler
            // for CAMERA_WITH_DATA has to read the file rather than the returned intent data.
            unity3DActivity.startActivityForResult(intent, UnityPlayerActivity.CAMERA_WITH_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OpenCustomCamera() {
        try {

            Intent intent = new Intent();
            // 指定调用相机拍照
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            File file = new File(UnityPlayerActivity.getStoragePath(unity3DActivity, UnityPlayerActivity.TMP_CUSTOM));
            if (!file.exists()) {
                file.mkdirs(); //多层目录循环创建
            }
            String filePath = UnityPlayerActivity.getStoragePath(unity3DActivity, UnityPlayerActivity.IMAGE_PATH);
            filePath += File.separator + UnityPlayerActivity.TMP_JPG;
            File tmp = new File(filePath);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // 传递MediaStore.EXTRA_OUTPUT设置图片的保存路径
                intent.putExtra("return-data", false);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("noFaceDetection", true); // no face detection
            } else {
                //判断版本是否在7.0以上

                //>7.0底下使用这种写法！
                Uri uri = FileProvider.getUriForFile(unity3DActivity, "com.brimemex.ymht.fileprovider", tmp);
                //添加权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }

            // Same capture flow as startCapture, returned under CUSTOM_CAMERA_CODE instead.
            unity3DActivity.startActivityForResult(intent, UnityPlayerActivity.CUSTOM_CAMERA_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 通知是否要退出游戏
    public void showQuit(String paramJson) {
        // paramJson is not read. OK finishes the activity, while Cancel only closes the dialog.
        String str_exitTitle = unity3DActivity.getResources().getString(R.string.exit_title);
        String str_exitInfo = unity3DActivity.getResources().getString(R.string.exit_info);
        String str_exitOk = unity3DActivity.getResources().getString(R.string.exit_ok);
        String str_exitCancel = unity3DActivity.getResources().getString(R.string.exit_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(unity3DActivity);
        builder.setTitle(str_exitTitle);
        builder.setMessage(str_exitInfo);

        builder.setPositiveButton(str_exitOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                unity3DActivity.finish();
            }
        });

        builder.setNegativeButton(str_exitCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();

            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * The on* methods forward to matching on*Callback methods, which turn them into Unity messages
     * via unity3dCallback.
     */
    public void onLogin(String args) {
        onLoginCallback(args);
    }

    public void onLogout(String args) {
        onLogoutCallback(args);
    }

    public void onExit(String args) {
        onExitCallback(args);
    }

    public void onChangeAccount(String args) {
        onChangeAccountCallback(args);
    }

    public void onPay(JSONObject args) {
        onPayCallback(args);
    }

    public void onPaymentGoodInfoList(String list) {
        onPaymentGoodInfoListCallback(list);
    }
    public void onLoginCallback(String args) {
        unity3dCallback("onLogin", args);
    }

    public void onLogoutCallback(String args) {
        unity3dCallback("onLogout", args);
    }

    public void onExitCallback(String args) {
        // An exit is reported to Unity as "onLogout", not under an exit name.
        onLogoutCallback(args);
    }

    public void onChangeAccountCallback(String args) {
        unity3dCallback("onChangeAccount", args);
    }

    public void onPayCallback(JSONObject info) {
        // Always sends the fixed string "1"; the info object is not read.
        unity3dCallback("onPay", "1");
    }

    public void onPaymentGoodInfoListCallback(String json_str) {
        try {
            // The parsed object is discarded, so this only checks that the string is valid JSON,
            // and failures are printed.
            new JSONObject(json_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps both values in one JSON object. For example, func "onLogin" with json "{\"a\":1}"
     * sends {"func":"onLogin","json":"{\"a\":1}"}, with the payload as an escaped string. Because
     * JSONObject.put with a null value removes the key, a null json sends only {"func":"onLogin"}.
     */
    public static void unity3dCallback(String func, String json) {
        try {
            JSONObject activityResult = new JSONObject();
            activityResult.put("func", func);
            activityResult.put("json", json);

            Log.d(TAG, "Send message to Unity3D, " + activityResult.toString());
            UnityPlayer.UnitySendMessage("AndroidCallback", "OnCallResult", activityResult.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private String buildTransaction(final String type) {
        // Appends the current millisecond time to the type, so "img" at time 12345 gives
        // "img12345"; a null type gives just the digits.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void SaveImageToGallery(Context context, String path) {
        // A missing or undecodable file yields a null bitmap and returns early, so Unity gets no
        // OnSaveImageToGallery message in that case.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        // Millisecond naming keeps successive saves from overwriting one another unless two land
        // in the same millisecond.
        String picName = System.currentTimeMillis() + ".jpg";

        File file = new File(Environment.getExternalStorageDirectory() + "/", picName);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            //通过广播，更新系统图库
            Intent intentCircle = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intentCircle.setData(Uri.fromFile(file));
            context.sendBroadcast(intentCircle);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                    // Sent from finally after a successful close, so Unity is notified even when
                    // compress or flush threw. If the FileOutputStream itself could not be opened,
                    // the stream stays null and no message is sent.
                    UnityPlayer.UnitySendMessage("PlatformListener", "OnSaveImageToGallery", "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void shareToOtherPlatformsByPwrd(int platform, int type, String title, String description, String imagePath, String content) {

        File shareFile = new File(imagePath);
        Uri uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(shareFile);  //7.0以下直接获取shareFile的uri
        } else {
            //7.0以上使用FileProvider
            uri = FileProvider.getUriForFile(unity3DActivity, "com.brimemex.ymht.fileprovider", shareFile);
        }
    }


    public static void SSOout(int platform) {
    }

    public static void UTUpdloadPic(String pwrdAppId, String serverId, String roleId, String shareId, String photoPath) {
    }

    public static void UTDlePic(String pwrdAppId, String serverId, String roleId, String shareId) {
    }

    public void OnOpenCustomer(String args) {

    }

    public void OpenUserCenter(String args) {

    }

    public void InitMidasOnCreate(String message) {
        Log.i("unity", "PayParamValues received");
        try {
            // getString throws on the first missing key, and fields are assigned in order, so the
            // ones before that key take new values while the rest keep their old values.
            JSONObject json = new JSONObject(message);
            openId = json.getString("openId");
            openKey = json.getString("openKey");
            sessionType = json.getString("sessionType");
            sessionId = json.getString("sessionId");
            pf = json.getString("pf");
            pfKey = json.getString("pfKey");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void GetRecentlyPhoto() {
        String data = "";
        ContentResolver mContentResolver = unity3DActivity.getContentResolver();
        // Selects JPEG and PNG images only, newest first by descending _ID, fetching just the id
        // and file path columns.
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]
                {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, MediaStore.Images.Media.MIME_TYPE + "=? OR "
                + MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media._ID + " DESC");
        while (mCursor.moveToNext()) {
            // 获取图片的路径
            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // Paths are joined with single spaces, so a path that itself contains a space is split
            // apart by the receiver and by the count check below.
            if (data.equals("")) {
                data = path;
            } else {
                data = data + " " + path;
            }

            // The count is checked after appending, so the loop stops once 11 space-separated
            // parts exist. For example, the eleventh path makes split return 11, which is more
            // than 10, so at most 11 paths are sent.
            if (data.split(" ").length > 10) {
                break;
            }
        }
        // Sends an empty string when no matching image exists.
        UnityPlayer.UnitySendMessage("AndroidCallback", "OnRecentlyPhoto", data);
        // 关闭相关的资源指针
        mCursor.close();
    }

    private void CompressPicAndSendToUnity(String paramJson) {
        // The parameter is not JSON but "sourcePath outputName" separated by one space. For
        // example, "/sdcard/a.png avatar" writes cacheDir/avatar.jpg. Any other part count,
        // including a path with a space, returns with no Unity message.
        String[] params = paramJson.split(" ");
        if (params.length != 2) {
            return;
        }

        String path = params[0];
        String cutPath = params[1];

        String picPath = unity3DActivity.getCacheDir().getAbsolutePath() + "/" + cutPath + ".jpg";

        Log.i("unity", "picPath: " + picPath + " path: " + path);

        File picture = new File(picPath);
        // Removes any earlier output of the same name before writing.
        if (picture.exists()) {
            picture.delete();
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(picture);
            Bitmap bit = createBitmap(path);
            // On a failed decode Unity gets OnDownloadPhoto with an empty string, and the file
            // opened above is left empty.
            if (bit == null) {
                Log.e("unity", "bitmap creat fail~");
                UnityPlayer.UnitySendMessage("AndroidCallback", "OnDownloadPhoto", "");
                return;
            }

            // Scaling to the bitmap's own width and height keeps its size; the downsampling
            // already happened in createBitmap.
            Bitmap copy = Bitmap.createScaledBitmap(bit, bit.getWidth(), bit.getHeight(), true);

            copy.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
            output.close();
            // Unity receives the output path only after the JPEG is written and flushed; an
            // IOException is printed and no message is sent.
            UnityPlayer.UnitySendMessage("AndroidCallback", "OnDownloadPhoto", picPath);
            Log.i("unity", "已经保存" + picPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //创建采样的bitmap
    private Bitmap createBitmap(String path) {
        // Decodes in two passes: first read only the image size, then decode with a sample size
        // that brings the longer side near 800 pixels. Returns null for a null path, an unopenable
        // file or undecodable data.
        Log.i("unity", "创建图片" + path);
        if (path == null) {
            return null;
        }

        Bitmap bitmap = null;
        int be = 1; //be = 1按原图大小，be = 2原图大小1/2
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are decoded and null is returned; only outWidth
        // and outHeight are filled in.
        bitmap = BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;

        // For example, 2000x1500 takes the width branch: 2000 / 800 = 2.5, truncated to 2, so the
        // image decodes at 1000x750. A 900x900 image gives 900 / 800 = 1.125, which truncates to
        // 1, so it stays full size.
        float maxW = 800;
        float maxH = 800;
        float w = opts.outWidth;
        float h = opts.outHeight;
        // Square images take the width branch. An unreadable file reports sizes of -1 and keeps 1.
        if (w >= h && w > maxW) {
            be = (int) (opts.outWidth / maxW);
        } else if (w < h && h > maxH) {
            be = (int) (opts.outHeight / maxH);
        }
        if (be <= 0) be = 1;
        // BitmapFactory rounds inSampleSize down to a power of two, so be = 3 decodes at 1/2 size,
        // not 1/3.
        //设置重新计算后的be
        opts.inSampleSize = be;
        //设置位图  是否配置像素的
        opts.inPurgeable = true;
        //设置位图是下可以共享的
        opts.inInputShareable = true;
        //调整色彩模式   是否使用抖动
        opts.inDither = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            // A FileNotFoundException is an IOException, so an unopenable path is caught below and
            // null is returned.
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
            Log.i("unity", "创建图片bitmap :" + bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }


    /**
     * paramJson is a raw file path, and it is scanned with the fixed MIME type image/png. Unity is
     * told the scan finished with an empty string, whatever Uri the scanner returns.
     */
    private void DoScanMediaPath(String paramJson) {
        MediaScannerConnection.scanFile(
                unity3DActivity.getApplicationContext(),
                new String[]{paramJson},
                new String[]{"image/png"},new MediaScannerConnection.OnScanCompletedListener(){
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        UnityPlayer.UnitySendMessage("AndroidCallback", "OnScanMediaPathComplete", "");
                    }
                });
    }
}
