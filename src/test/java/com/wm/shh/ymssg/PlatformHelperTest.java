/*
 * Checks the answers PlatformHelper gives Unity for device, network, memory, settings and
 * configuration queries. Most tests set device state through Robolectric shadows or Settings and
 * then read it back with jniCall. Private helpers are reached by reflection through jni. Where a
 * value is read at launch, such as the version name, the test changes the package info and calls
 * launch again before asking.
 */
package com.wm.shh.ymssg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brimemex.ymht.LaunchedApp;
import com.brimemex.ymht.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

public class PlatformHelperTest extends LaunchedApp {

    private static String call(String name, String params) {
        return PlatformHelper.jniCall(name, params);
    }

    /** A helper that Unity reaches by JNI, private ones too. */
    private static Object jni(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod also finds private methods, but it needs the exact parameter types.
        Method method = PlatformHelper.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // The method is invoked on the singleton instance.
        return method.invoke(PlatformHelper.getInstance(), args);
    }

    private static boolean permission(String name) throws Exception {
        return (Boolean) jni("IsAccessPermission", new Class<?>[] {String.class}, name);
    }

    private void setNetwork(int type, int subType) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no active network at all.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private int systemInt(String name) throws Exception {
        return Settings.System.getInt(app.getContentResolver(), name);
    }

    @Test
    public void networkStateCodes() {
        // The expected codes are 0 for no network, 4 for wifi and 5 for ethernet. Mobile goes by
        // subtype: EDGE gives 1, UMTS gives 2 (also over TYPE_MOBILE_HIPRI) and LTE gives 3.
        setNetwork(-1, 0);
        assertEquals("0", call("getNetworkState", ""));
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("4", call("getNetworkState", ""));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("1", call("getNetworkState", ""));
        setNetwork(ConnectivityManager.TYPE_MOBILE_HIPRI, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("2", call("getNetworkState", ""));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("3", call("getNetworkState", ""));
        setNetwork(ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals("5", call("getNetworkState", ""));
    }

    @Test
    public void versionPartsComeFromVersionName() {
        assertEquals("1", call("getGameVersion", ""));
        assertEquals("2", call("getProgramVersion", ""));
        assertEquals("3", call("getBuildVersion", ""));

        // The version name is read at launch, so the change only shows after launch runs again.
        // "4.5" has no third part, which is answered as 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.5";
        launch();
        assertEquals("4", call("getGameVersion", ""));
        assertEquals("5", call("getProgramVersion", ""));
        assertEquals("0", call("getBuildVersion", ""));

        // a versionName without a dot still launches
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7";
        launch();
        assertEquals("7", call("getGameVersion", ""));
        // With no dot in the name, the missing second part is also answered as 0.
        assertEquals("0", call("getProgramVersion", ""));
    }

    @Test
    public void memoryFigures() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 2147483648L;
        info.threshold = 1048576L;
        info.totalMem = 8589934592L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Figures are in kilobytes: 2147483648 / 1024 = 2097152, 1048576 / 1024 = 1024 and
        // 8589934592 / 1024 = 8388608. A name the call does not know, such as Swap, gives 0.
        assertEquals("2097152", call("GetavailMem", ""));
        assertEquals("2097152", call("GetMemorySize", "AvailableMemory"));
        assertEquals("1024", call("GetMemorySize", "Threshold"));
        assertEquals("8388608", call("GetMemorySize", "TotalMemory"));
        assertEquals("0", call("GetMemorySize", "Swap"));
        // PSS depends on the sandbox, so only its sign is checked.
        assertTrue(Long.parseLong(call("GetPss", "")) >= 0);
    }

    @Test
    public void brightnessIsReadSetAndFollowed() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        assertEquals("200", call("getBrightness", ""));

        // automatic mode lifts a too dark screen to 125 and leaves automatic mode
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 50);
        // In automatic mode a stored 50 is answered as 125. The test drains the looper before
        // reading back the changed settings.
        assertEquals("125", call("getBrightness", ""));
        idle();
        assertEquals(125, systemInt(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, systemInt(Settings.System.SCREEN_BRIGHTNESS_MODE));

        assertNull(call("setBrightness", "128"));
        idle();
        // The window brightness is the value over 255, so 128 gives about 0.502.
        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(128, systemInt(Settings.System.SCREEN_BRIGHTNESS));
        call("setBrightness", "0.9");
        idle();
        // Passing "0.9" leaves the system setting at 1.
        assertEquals(1, systemInt(Settings.System.SCREEN_BRIGHTNESS));

        assertNull(call("followSysBrightness", ""));
        idle();
        // A window brightness of -1 gives control back to the system setting.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void configurationStringsComeFromResources() {
        String[] names = {"isEnableDebugMode", "isEnableUpdate", "getServerListPath", "getResFolderPath",
                "isLogToScreen", "getCDNUrlList", "getCDNIP", "getServerStopTipPath", "IsMsdk",
                "getResErrorTipPath", "IsOpenAudit", "isPandoraProductEnvironment", "getAppStoreUrl"};
        int[] ids = {R.string.isEnableDebugMode, R.string.isEnableUpdate, R.string.getServerListPath,
                R.string.getResFolderPath, R.string.isLogToScreen, R.string.getCDNUrlList, R.string.getCDNIP,
                R.string.getServerStopTipPath, R.string.IsMsdk, R.string.getResErrorTipPath, R.string.isOpenAudit,
                R.string.isPandoraProductEnvironment, R.string.app_store_url};
        for (int i = 0; i < names.length; i++) {
            // The two arrays are aligned by position, and two resource names differ from their
            // call names. The call name is the assertion message, so a mismatch names the call.
            assertEquals(names[i], activity.getString(ids[i]), call(names[i], ""));
        }
    }

    @Test
    public void deviceFigures() throws Exception {
        BufferedReader cpuinfo = new BufferedReader(new FileReader("/proc/cpuinfo"));
        String[] first = cpuinfo.readLine().split("\\s+");
        String[] second = cpuinfo.readLine().split("\\s+");
        cpuinfo.close();
        // reqSource is the first cpuinfo line's words after the first two, joined by spaces with a
        // trailing space; "a : b c" would give "b c ".
        assertEquals(String.join(" ", java.util.Arrays.copyOfRange(first, 2, first.length)) + " ", call("reqSource", ""));
        // reqOption is the third word of the second line.
        assertEquals(second[2], call("reqOption", ""));

        ShadowBuild.setRadioVersion("radio-7");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Phone X");
        ShadowBuild.setManufacturer("Maker");
        assertEquals("radio-7", call("reqContent", ""));
        assertEquals("15", call("reqSubType", ""));
        assertEquals("Phone X", call("getModle", ""));
        assertEquals("Maker-Phone X", PlatformHelper.getInstance().getDeviceType());
        assertEquals("Android_15", PlatformHelper.getInstance().getDeviceVersion());
        // The UDID answer is a single space.
        assertEquals(" ", call("getDeviceUDID", ""));

        File[] cpus = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]"));
        // Only cpu0 to cpu9 are counted. One or none gives "1", two gives "2" and more gives "0".
        String warning = cpus.length <= 1 ? "1" : cpus.length == 2 ? "2" : "0";
        assertEquals(warning, PlatformHelper.getInstance().shouldShowWarnning());
    }

    @Test
    public void simNameByOperatorCode() {
        // Several codes share one name: 46000 with 46007, 46001 with 46009, and 46003 with 46011.
        // 46020 has its own name, and a code outside the list, such as 310260, answers Unknown.
        String[][] cases = {{"46000", "中国移动"}, {"46007", "中国移动"}, {"46001", "中国联通"}, {"46009", "中国联通"},
                {"46003", "中国电信"}, {"46011", "中国电信"}, {"46020", "中国铁通"}, {"310260", "Unknown"}};
        for (String[] c : cases) {
            shadowOf(telephony()).setSimOperator(c[0]);
            assertEquals(c[0], c[1], call("getSIMName", ""));
        }
    }

    @Test
    public void imeiAsksForPhoneStateOnlyWhenMissing() {
        shadowOf(telephony()).setDeviceId("860000000000001");
        assertEquals("860000000000001", call("getDeviceIMEI", ""));
        // The IMEI is returned even while the permission is missing. The call also requests it
        // with code 103.
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);

        launch();
        // The permission is granted after the relaunch but before the call, so the call finds it
        // and asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        call("getDeviceIMEI", "");
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notificationStateAndSettingsDialog() throws Exception {
        assertEquals("0", call("isOpenNotification", ""));

        assertNull(call("gotoSetNotification", ""));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.GotoSetting_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.GotoSetting_info), shadowOf(dialog).getMessage());
        // The positive button carries the cancel text. Clicking it closes the dialog and starts
        // nothing.
        assertEquals(activity.getString(R.string.GotoSetting_cancel), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the bridge may call from its own thread
        Thread bridge = new Thread(() -> call("gotoSetNotification", ""));
        bridge.start();
        bridge.join();
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() != dialog);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button carries the ok text and opens the system settings.
        assertEquals(activity.getString(R.string.GotoSetting_ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fixedAnswersAndGetValue() {
        assertEquals("0", call("isGashAPK", ""));
        assertEquals("LoginWithPwrdSdk", call("LoginWithPwrdSdk", ""));
        // XLoginWithPwrdSdk also answers LoginWithPwrdSdk, and an unknown name answers Miss Match.
        assertEquals("LoginWithPwrdSdk", call("XLoginWithPwrdSdk", ""));
        assertEquals("LogoutWithPwrdSdk", call("LogoutWithPwrdSdk", ""));
        assertEquals("InitPwrdSdk", call("InitPwrdSdk", ""));
        assertEquals("Miss Match", call("getNothing", ""));

        // a key in both files answers from gamecommon.properties
        assertEquals("common", call("getValue", "channel"));
        // The call name matches regardless of case. An absent key gives null, and an empty or null
        // key gives an empty string.
        assertEquals("127.0.0.1", call("GETVALUE", "server"));
        assertEquals("en", call("getValue", "language"));
        assertNull(call("getValue", "missing"));
        assertEquals("", call("getValue", ""));
        assertEquals("", call("getValue", null));
    }

    @Test
    public void emulatorHeuristics() throws Exception {
        // The default sandbox build counts as an emulator.
        assertTrue(PlatformHelper.getInstance().isTestEmulator());

        ShadowBuild.setFingerprint("maker/phone/phone:15/AP/1:user/release-keys");
        ShadowBuild.setModel("Phone X");
        // Build.SERIAL is read as a field, which ShadowBuild.setSerial leaves alone
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M1234");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setBrand("maker");
        ShadowBuild.setDevice("phone");
        ShadowBuild.setProduct("phone");
        shadowOf(telephony()).setNetworkOperatorName("Carrier");
        // no app answers a dial intent
        assertTrue(PlatformHelper.getInstance().isTestEmulator());

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), dialer);
        // With build values set to a phone's and a dialer registered, the check answers false.
        assertFalse(PlatformHelper.getInstance().isTestEmulator());
        // SERIAL is put back because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
    }

    /**
     * Robolectric's package manager grants its own app every permission that the app requests, so
     * a denied one is taken off the list.
     */
    private void deny(String permission) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // indexOf gives -1 for a permission that is not in the list, and the write then throws, so
        // only requested permissions can be denied.
        int i = java.util.Arrays.asList(info.requestedPermissions).indexOf(permission);
        // Renaming keeps the array length while the permission is no longer requested.
        info.requestedPermissions[i] = "denied." + permission;
    }

    @Test
    public void permissionsLocationAndSettingsPage() throws Exception {
        String[] names = {"CAMERA", "RECORD_AUDIO", "WRITE_EXTERNAL_STORAGE", "READ_PHONE_STATE"};
        for (String name : names) {
            assertTrue(name, permission(name));
            deny("android.permission." + name);
            assertFalse(name, permission(name));
        }
        // Location counts as granted while either fine or coarse location remains, and is false
        // only when both are denied. BLUETOOTH is never denied here and answers true.
        assertTrue(permission("LOCATION"));
        deny(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(permission("LOCATION"));
        deny(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(permission("LOCATION"));
        assertTrue(permission("BLUETOOTH"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The location service counts as on when either the GPS or the network provider is
        // enabled.
        assertFalse(PlatformHelper.isLocServiceEnable(app));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(PlatformHelper.isLocServiceEnable(app));

        // Opens this package's details page in the settings app, in a new task.
        jni("JumpToSettingsPage", new Class<?>[0]);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
