/*
 * Answers string-keyed requests from the game engine with device facts, app configuration and
 * screen or notification actions. jniCall maps each function ID to a method on the lazily created
 * singleton and returns its result as a string, or "Miss Match" for an unknown ID. init(Activity)
 * must run first, because most methods read the stored activity's resources, system services or
 * the version array filled there. initProperties loads two asset property files that getValue
 * searches in a fixed order. The brightness methods switch the system setting to manual mode and
 * then apply a per-window override on the UI thread, so they return before the change takes
 * effect.
 */
package com.wm.shh.ymssg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brimemex.ymht.R;
import com.brimemex.ymht.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Lint's API-level checks are turned off for the whole class, so calls such as getDeviceId(0) rely
 * on the hand-written SDK_INT guards around them.
 */
@SuppressLint("NewApi")
public class PlatformHelper {

    /**
     * Set only by init. Most methods dereference it without a check, so they throw
     * NullPointerException before init. getSIMName, isOpenNotification, IsAccessPermission and
     * JumpToSettingsPage check for null and fall back instead.
     */
    private Activity activity = null;
    /**
     * Created on first getInstance call with no synchronization, so concurrent first calls could
     * each build an instance.
     */
    private static PlatformHelper instance;
    private static final String TAG = "SDK";
    /**
     * Loaded from assets/gamecommon.properties. getValue looks here first, so a key here hides the
     * same key in config.properties.
     */
    Properties gamecommonProp = null;
    /**
     * Loaded from assets/config.properties and searched by getValue only when gamecommonProp lacks
     * the key. It stays null if either asset fails to load.
     */
    Properties prop = null;
    /**
     * Dot-separated parts of the package versionName, e.g. "1.4.7" gives ["1", "4", "7"]. It stays
     * null if init has not run or the package lookup failed, and the version getters then throw on
     * .length.
     */
    String[] version;

    /**
     * Names looked up by reflection in isNotificationEnabledV19: the AppOpsManager op field and
     * the method that checks it.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 1000;

    /**
     * Private so that the only instance comes from getInstance.
     */
    private PlatformHelper() {
    }

    /**
     * Matches IDs in order with exact equality, then by suffix, then getValue ignoring case. A
     * null functionID passes the equals checks and throws NullPointerException at the first
     * endsWith. Any ID not matched returns the literal "Miss Match", so callers must compare
     * against that string.
     */
    public static String jniCall(String functionID, String params) {
        Log.d(TAG, "----jniCall " + functionID + " " + params);

        // IDs are compared literally, so spellings such as getBattaryLevel and getModle must match
        // what the caller sends.
        if ("getBattaryLevel".equals(functionID)) {
            return PlatformHelper.getInstance().getBattaryLevel();
        } else if ("getNetworkState".equals(functionID)) {
            return PlatformHelper.getInstance().getNetworkState();
        } else if ("getDeviceUDID".equals(functionID)) {

            return PlatformHelper.getInstance().getDeviceUDID();
        } else if ("getGameVersion".equals(functionID)) {
            return PlatformHelper.getInstance().getGameVersion();
        } else if ("getProgramVersion".equals(functionID)) {
            return PlatformHelper.getInstance().getProgramVersion();
        } else if ("getBuildVersion".equals(functionID)) {
            return PlatformHelper.getInstance().getBuildVersion();
        } else if ("GetavailMem".equals(functionID)) {
            return PlatformHelper.getInstance().GetavailMem();
        } else if ("GetMemorySize".equals(functionID)) { /* 获取系统内存大小 */
            return PlatformHelper.getInstance().GetMemorySize(params);
        } else if ("GetPss".equals(functionID)) { /* 单个应用内存占用总和 */
            return PlatformHelper.getInstance().GetPss();
        }else if ("getBrightness".equals(functionID)) {
            return PlatformHelper.getInstance().getBrightness();
        } else if ("setBrightness".equals(functionID)) {
            return PlatformHelper.getInstance().setBrightness(params);
        } else if ("followSysBrightness".equals(functionID)) {
            return PlatformHelper.getInstance().followSysBrightness();
        } else if ("isEnableDebugMode".equals(functionID)) {
            return PlatformHelper.getInstance().isEnableDebugMode();
        } else if ("isEnableUpdate".equals(functionID)) {
            return PlatformHelper.getInstance().isEnableUpdate();
        } else if ("getServerListPath".equals(functionID)) {
            return PlatformHelper.getInstance().getServerListPath();
        } else if ("getResFolderPath".equals(functionID)) {
            return PlatformHelper.getInstance().getResFolderPath();
        } else if ("isLogToScreen".equals(functionID)) {
            return PlatformHelper.getInstance().isLogToScreen();
        } else if ("getCDNUrlList".equals(functionID)) {
            return PlatformHelper.getInstance().getCDNUrlList();
        } else if ("getCDNIP".equals(functionID)) {
            return PlatformHelper.getInstance().getCDNIP();
        } else if ("getServerStopTipPath".equals(functionID)) {
            return PlatformHelper.getInstance().getServerStopTipPath();
        } else if ("IsMsdk".equals(functionID)) {
            return PlatformHelper.getInstance().IsMsdk();
        } else if ("getResErrorTipPath".equals(functionID)) {
            return PlatformHelper.getInstance().getResErrorTipPath();
        } else if("reqSource".equals(functionID)) {
            // Index 0 is the text after the label on the first /proc/cpuinfo line. Index 1 is the
            // third field of the second line.
            return PlatformHelper.getInstance().reqSource(0);
        } else if("reqOption".equals(functionID)) {
            return PlatformHelper.getInstance().reqSource(1);
        } else if("reqContent".equals(functionID)) {
            // Build.getRadioVersion can return null, and that null is passed straight back to the
            // caller.
            return Build.getRadioVersion();
        } else if("reqSubType".equals(functionID)) {
            return Build.VERSION.RELEASE;
        } else if("getModle".equals(functionID)) {
            return Build.MODEL;
        } else if ("IsOpenAudit".equals(functionID)) {
            return PlatformHelper.getInstance().isOpenAudit();
        } else if ("isPandoraProductEnvironment".equals(functionID)) {
            return PlatformHelper.getInstance().isPandoraProductEnvironment();
        } else if ("getSIMName".equals(functionID)) {
            return PlatformHelper.getInstance().getSIMName();
        } else if ("getDeviceIMEI".equals(functionID)) {
            return PlatformHelper.getInstance().getDeviceIMEI();
        } else if ("isOpenNotification".equals(functionID)) {
            return PlatformHelper.getInstance().isOpenNotification();
        } else if ("gotoSetNotification".equals(functionID)) {
            return PlatformHelper.getInstance().gotoSetNotification();
        } else if ("getAppStoreUrl".equals(functionID)) {
            return PlatformHelper.getInstance().getAppStoreUrl();
        } else if ("isGashAPK".equals(functionID)) {
            // Fixed answer with no device lookup.
            return "0";
        } else if (functionID.endsWith("LoginWithPwrdSdk")) {
            SDKService.instance.LoginWithPwrdSDK();
            return "LoginWithPwrdSdk";
        } else if (functionID.endsWith("LogoutWithPwrdSdk")) {
            SDKService.instance.LogoutWithPwrdSDK();
            return "LogoutWithPwrdSdk";
        } else if (functionID.endsWith("InitPwrdSdk")) {
            // Acknowledged only. No SDK call is made for this ID.
            return "InitPwrdSdk";
        } else if ("getValue".equalsIgnoreCase(functionID)) {
            // Null or empty keys return "" without touching the property objects, which may be
            // null if loading failed.
            if (params == null || "".equals(params)) {
                return "";
            } else {
                return PlatformHelper.getInstance().getValue(params);
            }
        }
        return "Miss Match";
    }

    /**
     * Reads only the first two lines of /proc/cpuinfo. For a first line "Processor : ARMv7 rev 1
     * (v7l)", splitting on whitespace gives fields from index 2 on, "ARMv7 rev 1 (v7l) " with a
     * trailing space. The second line contributes only its third field. Only IOException is
     * caught, so a file with fewer lines or fields fails with an unchecked exception instead.
     */
    private String reqSource(int index) {
        // Both slots start empty, so an IOException before any read returns "" for either index.
        String[] cpuinfo = {"", ""};

        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String line;
            String[] fields;

            line = reader.readLine();
            fields = line.split("\\s+");
            for(int i = 2; i < fields.length; i++) {
                cpuinfo[0] += fields[i] + " ";
            }
            line = reader.readLine();
            fields = line.split("\\s+");
            cpuinfo[1] += fields[2];

            reader.close();

        } catch(IOException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "cpuinfo :" + cpuinfo[0] + " " + cpuinfo[1]);
        return cpuinfo[index];
    }

    /**
     * This and the following resource getters return string resources bundled with the app. Their
     * values do not come from the property files.
     */
    private String getResErrorTipPath() {
        return activity.getResources().getString(R.string.getResErrorTipPath);
    }

    private String getServerStopTipPath() {
        return activity.getResources().getString(R.string.getServerStopTipPath);
    }

    public String isEnableDebugMode() {
        return activity.getResources().getString(R.string.isEnableDebugMode);
    }

    public String isEnableUpdate() {
        return activity.getResources().getString(R.string.isEnableUpdate);
    }


    public String isOpenAudit() {
        return activity.getResources().getString(R.string.isOpenAudit);
    }

    public String isPandoraProductEnvironment() {
        return activity.getResources().getString(R.string.isPandoraProductEnvironment);
    }

    public String getServerListPath() {
        return activity.getResources().getString(R.string.getServerListPath);
    }

    public String getResFolderPath() {
        return activity.getResources().getString(R.string.getResFolderPath);
    }

    public String isLogToScreen() {
        return activity.getResources().getString(R.string.isLogToScreen);
    }

    public String getCDNUrlList() {
        return activity.getResources().getString(R.string.getCDNUrlList);
    }

    public String getCDNIP() {
        return activity.getResources().getString(R.string.getCDNIP);
    }

    public String getAppStoreUrl() {
        return activity.getResources().getString(R.string.app_store_url);
    }

    public String IsMsdk() {
        return activity.getResources().getString(R.string.IsMsdk);
    }

    private String GetavailMem() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Shifting right by 10 divides the byte count by 1024, e.g. 2147483648 bytes becomes
        // "2097152" KB.
        return String.valueOf(mi.availMem>>10);//返回以kb为单位的系统空闲内存

    }

    //按类型获取系统内存大小（kb）
    private String GetMemorySize(String memoryType) {
        // memoryType arrives from jniCall params. A null value throws at equals, and an
        // unrecognised type returns "0". All three results are in KB, using the same shift by 10.
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        if (memoryType.equals("AvailableMemory")) {
            // 获取系统剩余内存
            Log.i("unity", "系统剩余内存:" + (info.availMem >> 10) + "k");
            return String.valueOf(info.availMem >> 10);
        } else if (memoryType.equals("Threshold")) {
            Log.i("unity", "内存临界值：" + (info.threshold >> 10) + "k");
            return String.valueOf(info.threshold >> 10);
        } else if (memoryType.equals("TotalMemory")) {
            // 获取系统总内存
            Log.i("unity", "系统内存：" + (info.totalMem >> 10) + "k");
            return String.valueOf(info.totalMem >> 10);
        }
        return "0";
    }

    //单个应用内存占用总和
    private String GetPss() {
        // Debug.getPss reports this process's proportional set size in KB.
        return String.valueOf(Debug.getPss());
    }

    /**
     * Each version getter reads one index of the split versionName and falls back to "0" when the
     * name has fewer parts, e.g. "2.5" gives game "2", program "5", build "0".
     */
    public String getGameVersion() {
        if (version.length > 0) {
            return version[0];
        }
        return "0";
    }

    public String getProgramVersion() {
        if (version.length > 1) {
            return version[1];
        }
        return "0";
    }

    private String getBuildVersion() {
        if (version.length > 2) {
            return version[2];
        }
        return "0";
    }

    /**
     * Order matters: activity must be stored before the brightness and property steps, which both
     * use it. If versionName is null, String.valueOf yields "null" and the version array becomes
     * ["null"]. A failed package lookup leaves version null.
     */
    public void init(Activity act) {
        this.activity = act;
        setScreenBrightnessManualMode();
        initProperties();
        try {
            PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            String ver = String.valueOf(pkgInfo.versionName);
            // split takes a regular expression, so the dot is escaped to split on literal dots.
            version = ver.split("\\.");
            Log.e(TAG, "version = " + ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Both files load in one try block. If gamecommon.properties is missing, config.properties is
     * never read and prop stays null. Each field is assigned only after its load succeeds, and the
     * finally block closes whichever streams were opened.
     */
    private void initProperties() {
        InputStream is = null;
        InputStream configIs = null;
        try {
            AssetManager am = activity.getResources().getAssets();
            is = am.open("gamecommon.properties");
            Properties commonProperties = new Properties();
            commonProperties.load(is);
            gamecommonProp = commonProperties;
            Log.d(TAG, gamecommonProp.toString());

            configIs = am.open("config.properties");
            Properties configProperties = new Properties();
            configProperties.load(configIs);
            prop = configProperties;
            Log.d(TAG, prop.toString());
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (configIs != null) {
                try {
                    configIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static PlatformHelper getInstance() {
        if (instance == null) {
            instance = new PlatformHelper();
        }
        return instance;
    }

    /**
     * Returns the gamecommon value when the key exists there, otherwise the config value, or null
     * if neither file has it. Both property objects must have loaded, or this throws
     * NullPointerException.
     */
    public String getValue(String key) {
        if (gamecommonProp.containsKey(key)) {
            return gamecommonProp.getProperty(key);
        }
        return prop.getProperty(key);
    }

    public String getBattaryLevel() {
        // The cast applies to current before dividing, so the division is in float, e.g. 45 / 100
        // gives "0.45". A total of 0 gives "Infinity" or "NaN" rather than an exception.
        return String.valueOf((float) UnityPlayerActivity.current / UnityPlayerActivity.total);
    }

    /**
     * Result codes: 0 means no active network, 1 to 3 come from getTelephonyType for every mobile
     * type, 4 means Wi-Fi or WiMAX, and 5 means any other type. For example, an active LTE mobile
     * connection returns "3".
     */
    public String getNetworkState() {
        ConnectivityManager manager = (ConnectivityManager)activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Starts at 4 so the Wi-Fi and WiMAX cases, which break without assigning, report 4.
        int info_type = 4;
        if (info == null) {
            info_type = 0;
        } else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    info_type = getTelephonyType(info.getSubtype());
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    break ;
                case ConnectivityManager.TYPE_MOBILE_MMS:
                    info_type = getTelephonyType(info.getSubtype());
                    break ;
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    info_type = getTelephonyType(info.getSubtype());
                    break ;
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    info_type = getTelephonyType(info.getSubtype());
                    break ;
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    info_type = getTelephonyType(info.getSubtype());
                    break ;
                default :
                    info_type = 5;
            }
        }

        return info_type + "";
    }

    // 1: 2G, 3: LTE, 2: other mobile types
    private int getTelephonyType(int type) {
        // Any subtype in neither list falls back to 2, for example UMTS or HSPA.
        int subType = 2;
        if (type == TelephonyManager.NETWORK_TYPE_CDMA
                || type == TelephonyManager.NETWORK_TYPE_GPRS
                || type == TelephonyManager.NETWORK_TYPE_1xRTT
                || type == TelephonyManager.NETWORK_TYPE_IDEN
                || type == TelephonyManager.NETWORK_TYPE_EDGE) {
            subType = 1;
        }
        else if (type == TelephonyManager.NETWORK_TYPE_LTE) {
            subType = 3;
        }
        return subType;
    }

    public String getDeviceType() {
        // Joins manufacturer and model with a hyphen, e.g. manufacturer "Acme" and model "X1" give
        // "Acme-X1". getMyUUID hashes this string.
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    public String getDeviceVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }



    // Number of CPU cores
    private int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a single digit
                // number
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception e) {
            // Return default of 1 core
        }
        return 1;
    }

    // Total memory in MB, read from the first line of /proc/meminfo
    private int getTotalMem() {
        String memString = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/meminfo"), 8);
            String line = br.readLine();
            if (line != null)
                memString = line;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String subStr = memString.substring(memString.indexOf(':') + 1,
                memString.indexOf('k')).trim();
        return Integer.parseInt(subStr) / 1024;
    }

    /**
     * Returns "1" for one core or at most 512 MB, "2" for exactly two cores, and "0" otherwise.
     * Because || short-circuits, /proc/meminfo is read only when more than one core is found. For
     * example, 4 cores and 3791 MB give "0".
     */
    public String shouldShowWarnning() {
        int cpuNum = getNumCores();
        if (cpuNum <= 1 || getTotalMem() <= 512) {
            return "1";
        }
        if (cpuNum == 2) {
            return "2";
        }
        return "0";
    }

    private String getMyUUID() {
        // requestPermissions is asynchronous and the method continues at once, so the telephony
        // reads below still run without the permission on the first call.
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    UnityPlayerActivity.READ_PHONE_STATE);
        }

        final TelephonyManager tm = (TelephonyManager) activity.getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null device ID into the text "null", so hashCode always
        // has a string to work on.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + android.provider.Settings.Secure.getString(
                activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The most significant 64 bits come from the hash of getDeviceType(). The least
        // significant bits are the device ID hash shifted left 32, so their low 32 bits are always
        // zero, e.g. a hash of 1 becomes 0x100000000.
        UUID deviceUuid = new UUID(getDeviceType().hashCode(),
                ((long) tmDevice.hashCode() << 32));
        return deviceUuid.toString();
    }

    @SuppressWarnings("deprecation")
    String getLocalMacAddress() {
        // The application context is used for the Wi-Fi service rather than the activity itself.
        WifiManager wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Writes the system-wide brightness mode, and only when it is currently automatic. Write
     * failures are caught in setScreenMode, so without settings-write access this silently does
     * nothing.
     */
    private void setScreenBrightnessManualMode() {
        int mode = getScreenMode();
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    private int getScreenMode() {
        // If the setting cannot be read, the mode is reported as manual, so
        // setScreenBrightnessManualMode leaves it alone.
        int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            mode = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
        }
        return mode;
    }

    /**
     * Returns the system brightness on a 0 to 255 scale, or "255" if it cannot be read. For
     * example, in automatic mode with value 80, it returns "125" and also schedules
     * setBrightness("125").
     */
    private String getBrightness() {
        int defValue = 255;
        final int minVal = 125;
        try {
            defValue = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            // In automatic mode, raise a too dark brightness to the minimum
            int mode = getScreenMode();
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC && defValue < minVal) {
                defValue = minVal;
                setBrightness(String.valueOf(minVal));
            }
        } catch (Exception e) {
        }
        return defValue + "";
    }

    private void setScreenMode(int mode) {
        try {
            // Changing system settings requires the settings-write permission. The resulting
            // exception is only printed.
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveScreenBrightness(int brightness) {
        try {
            // Persists the value as the system brightness, on the same 0 to 255 scale that
            // getBrightness reads.
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread because window attributes are changed there. The method returns null
     * before the runnable executes, so an unparsable param throws NumberFormatException on the UI
     * thread, not in the caller.
     */
    private String setBrightness(final String param) {
        setScreenBrightnessManualMode();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Float value = Float.parseFloat(param);
                // Truncates toward zero, e.g. "127.9" becomes 127, which maps to 127 / 255, about
                // 0.498, as the window brightness.
                int valueInt = value.intValue();
                // A request of 0 is raised to 1, so the window and saved setting never receive
                // zero.
                if (valueInt == 0) {
                    valueInt = 1;
                } else {
                    valueInt = value.intValue();
                }
                Window window = activity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = valueInt / 255.0f;
                window.setAttributes(lp);
                saveScreenBrightness(valueInt);
            }
        };
        activity.runOnUiThread(runnable);
        return null;
    }

    private String followSysBrightness() {
        // System brightness is still forced to manual before the window override is cleared.
        setScreenBrightnessManualMode();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Clearing the window override makes the window follow the system brightness
                // again.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(lp);
            }
        };
        activity.runOnUiThread(runnable);
        return null;
    }

    private static boolean isEmulator1() {
        final String serial = Build.SERIAL;
        // Compares the serial with two placeholder values regardless of case.
        return serial.equalsIgnoreCase("unknown") || serial.equalsIgnoreCase("android");
    }

    private static boolean isEmulator() {
        // Goes through the singleton, so init must have stored an activity first.
        return PlatformHelper.getInstance().isTestEmulator();
    }

    /**
     * Returns true if any heuristic matches. These include build fingerprint, model, manufacturer,
     * brand, product and serial strings, a network operator named "android", or no app able to
     * handle a dial intent. The dial lookup runs before the checks, and the telephony service is
     * queried only if every earlier string check is false.
     */
    public  boolean  isTestEmulator() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        Context context = activity.getBaseContext();
        boolean isOK = intent.resolveActivity(context.getPackageManager()) != null;
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.SERIAL.equalsIgnoreCase("unknown")
                || Build.SERIAL.equalsIgnoreCase("android")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName().toLowerCase().equals("android")
                || isOK==false;
    }

    private String getDeviceUDID() {
        // Always a single space, with no device lookup.
        return " ";
    }
    /**
     * Asks for phone-state access with request code 103 but reads immediately without waiting. Any
     * exception, including a refused permission, is swallowed and "" is returned. On API 23 and
     * above, slot 0 is tried when the plain device ID is null or empty.
     */
    private String getDeviceIMEI() {
        String imei = "";
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    103);
        }
        Log.d("unity", "GetDeviceIMEI");
        try {
            TelephonyManager tm = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null && !tm.getDeviceId().equals("")) {
                imei = tm.getDeviceId();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imei = tm.getDeviceId(0);
            }
        } catch (Exception e) {
        }
        Log.d("debug", "IMEI = " + imei);
        return imei;
    }

    /**
     * Returns "Unknown" when there is no activity, no telephony service, or the operator code from
     * getSimOperator is in none of the fixed lists. Each list maps several operator codes to one
     * carrier name.
     */
    private String getSIMName() {
        String carrier = "Unknown";
        if (activity == null) return carrier;
        TelephonyManager tm = (TelephonyManager)
                activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return carrier;
        String operator = tm.getSimOperator();
        if (operator != null) {
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
                    || operator.equals("46007")) {
                carrier = "中国移动";
            } else if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
                carrier = "中国联通";
            } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                carrier = "中国电信";
            } else if (operator.equals("46020")) {
                carrier = "中国铁通";
            }
        }

        return carrier;
    }

    public String isOpenNotification() {
        // Reports enabled when no activity is set, since open keeps its initial true.
        boolean open = true;
        if (this.activity == null) {
            Log.e(TAG, "++++++activity null");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above the reflective check runs twice, once for the log and once
                // for the result.
                Log.e("unity", "+++++++" + isNotificationEnabledV26(this.activity));
                open = isNotificationEnabledV26(this.activity);
            } else {
                open = isNotificationEnabledV19(this.activity);
            }
        }

        return open ? "1" : "0";
    }

    /**
     * Reads AppOpsManager's hidden op constant and calls checkOpNoThrow(op, uid, package) by
     * reflection. A MODE_ALLOWED result means enabled. Only the five listed reflection exceptions
     * are caught and mapped to false, so other runtime exceptions propagate.
     */
    @SuppressLint("NewApi")
    public boolean isNotificationEnabledV19(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(
                Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the object passed to get is ignored and the op number is
            // read from the class.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager
                    .MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Calls the hidden getService on NotificationManager, then
     * areNotificationsEnabledForPackage(package, uid) on the returned service. Any exception,
     * including blocked access to these hidden methods, is reported as disabled.
     */
    public boolean isNotificationEnabledV26(Context context){
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method mGetService = mNotificationManager.getClass().getDeclaredMethod("getService");
            mGetService.setAccessible(true);
            Object mService = mGetService.invoke(mNotificationManager);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Method areEnabledMethod = mService.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, int.class);
            areEnabledMethod.setAccessible(true);
            return (Boolean) areEnabledMethod.invoke(mService, pkg, uid);
        } catch (Exception e) {
            Log.e(TAG, "isEnableV26 Exception");
        }
        return false;
    }

    /**
     * Text is read from resources on the calling thread, and only create and show move to the UI
     * thread. Returns null at once, before the user answers.
     */
    public String gotoSetNotification(){
        String title = activity.getResources().getString(R.string.GotoSetting_title);
        String msg = activity.getResources().getString(R.string.GotoSetting_info);
        String yes = activity.getResources().getString(R.string.GotoSetting_ok);
        String no = activity.getResources().getString(R.string.GotoSetting_cancel);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        // The positive button carries the GotoSetting_cancel text and only dismisses the dialog.
        builder.setPositiveButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "GotoSetting_ok OnClick!!!!!");
                dialog.dismiss();
            }
        });
        // The negative button carries the GotoSetting_ok text. It dismisses the dialog, then opens
        // the general system Settings screen through ACTION_SETTINGS.
        builder.setNegativeButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    activity.startActivity(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    activity.startActivity(intent);
                }

            }
        });
        // The bridge may call from another thread, so the dialog is made and shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        return null;
    }

    /**
     * Maps short names to manifest permissions and checks them with PackageManager. It returns
     * false when no instance or activity exists, and true when PackageManager is null or the name
     * is none of the five handled keys. A null permission throws at equals.
     */
    private static boolean IsAccessPermission(String permission){
        if(instance == null || instance.activity == null){
            Log.e(TAG, "curr instance or activity is null.check it!");
            return false;
        }
        PackageManager manager = instance.activity.getPackageManager();
        if(manager == null){
            return true;
        }
        if(permission.equals("CAMERA")){
            int flag = manager.checkPermission(Manifest.permission.CAMERA, instance.activity.getPackageName());
            if(flag == PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }else if(permission.equals("LOCATION")){
            // Below API 26 the answer is only whether the GPS or network location provider is
            // switched on. From API 26 it is whether fine or coarse location is granted, and isOk
            // is not consulted.
            boolean isOk = isLocServiceEnable(instance.activity);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return isOk;
            }
            boolean leftflag = false;
            boolean rightflag = false;
            int flag = manager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, instance.activity.getPackageName());
            if(flag == PackageManager.PERMISSION_GRANTED){
                leftflag = true;
            }
            flag = manager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, instance.activity.getPackageName());
            if(flag == PackageManager.PERMISSION_GRANTED){
                rightflag = true;
            }
            if(leftflag || rightflag){
                return true;
            }else{
                return false;
            }
        }else if(permission.equals("RECORD_AUDIO")){
            int flag = manager.checkPermission(Manifest.permission.RECORD_AUDIO, instance.activity.getPackageName());
            if(flag == PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }else if(permission.equals("WRITE_EXTERNAL_STORAGE")){
            int flag = manager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, instance.activity.getPackageName());
            if(flag == PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }else if(permission.equals("READ_PHONE_STATE")){
            int flag = manager.checkPermission(Manifest.permission.READ_PHONE_STATE, instance.activity.getPackageName());
            if(flag == PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * True when either the GPS or the network provider is enabled. Other providers are not
     * checked.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * Opens this package's app details page in Settings. The two version conditions cover every
     * API level, so exactly one branch fills the intent. FLAG_ACTIVITY_NEW_TASK is added before
     * startActivity.
     */
    private static void  JumpToSettingsPage() {
        if(instance == null || instance.activity == null){
            Log.e(TAG, "curr instance or activity is null.check it!");
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", instance.activity.getPackageName(), null));
        } else if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", instance.activity.getPackageName());
        }
        instance.activity.startActivity(intent);
    }
}
