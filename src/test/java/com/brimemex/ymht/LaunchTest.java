/*
 * Checks what launching UnityPlayerActivity sets up and which activity events reach registered
 * listeners. Each test starts from the launch done by LaunchedApp, so activity, app and controller
 * are already set. The permission test relaunches through launchAsking, which clears
 * UnityPlayer.currentActivity so the new activity counts as the first one. Results are read
 * through Robolectric shadows and through the bridges' jniCall entry points.
 */
package com.brimemex.ymht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.gamefriend.core.init_no_uni.MainActivityListener;
import com.gamefriend.core.init_no_uni.MainActivityListenerDefault;
import com.unity3d.player.UnityPlayer;
import com.wm.shh.ymssg.PlatformHelper;
import com.wm.shh.ymssg.SDKService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchTest extends LaunchedApp {

    @Test
    public void launchBringsUpTheBridgesAndTheNotificationService() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(SDKService.instance != null);
        // A PlatformHelper answer right after launch shows that the bridge is already wired to the
        // launched activity.
        assertEquals("1", PlatformHelper.jniCall("getGameVersion", ""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // A second activity built while currentActivity is still set finishes itself. The first
        // activity stays the current one.
        UnityPlayerActivity second = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertTrue(second.isFinishing());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void listenersHearEachLifecycleStep() {
        final List<String> steps = new ArrayList<>();
        MainActivityListener.register(new MainActivityListenerDefault() {
            @Override public void onPreCreate(Bundle b) { steps.add("preCreate"); }
            @Override public void onPostCreate(Bundle b) { steps.add("postCreate"); }
            @Override public void onStart() { steps.add("start"); }
            @Override public void onRestart() { steps.add("restart"); }
            @Override public void onResume() { steps.add("resume"); }
            @Override public void onPause() { steps.add("pause"); }
            @Override public void onStop() { steps.add("stop"); }
            @Override public void onDestroy() { steps.add("destroy"); }
            @Override public void onActivityResult(int req, int res, Intent data) { steps.add("result " + req); }
            @Override public void onConfigurationChanged(Configuration c) { steps.add("configuration"); }
            @Override public void onNewIntent(Intent intent) { steps.add("newIntent"); }
            @Override public void onBackPressed() { steps.add("back"); }
            @Override public void onRequestPermissionsResult(int req, String[] p, int[] g) { steps.add("permissions " + req); }
        });
        // launch runs a second time because the listener must be registered before onCreate to
        // hear preCreate and postCreate.
        launch();
        shadowOf(activity).callOnActivityResult(999, Activity.RESULT_CANCELED, null);
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        controller.configurationChange(new Configuration());
        controller.newIntent(new Intent());
        // restart is followed by start and resume, which is why start and resume appear twice in
        // the expected list.
        controller.pause().stop().restart().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // Each listener method is called once per step, in order. The result and permission
        // callbacks land between the first resume and the first pause.
        assertEquals(Arrays.asList("preCreate", "postCreate", "start", "resume", "result 999", "permissions 101",
                "configuration", "newIntent", "pause", "stop", "restart", "start", "resume", "back",
                "pause", "stop", "destroy"), steps);
    }

    @Test
    public void batteryBroadcastFeedsTheLevel() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 45);
        battery.putExtra("scale", 100);
        app.sendBroadcast(battery);
        // The broadcast is delivered on the main looper, so the looper is drained before the level
        // is read.
        idle();
        // A level of 45 on a scale of 100 gives 45 / 100 = 0.45, returned as text.
        assertEquals("0.45", PlatformHelper.jniCall("getBattaryLevel", ""));
    }

    @Test
    public void permissionRequestAsksOnlyForWhatIsMissingWhenEnabled() {
        // The default launch makes no permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowActivity.PermissionsRequest request = launchAsking().getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        // With nothing granted, request code 101 asks for both permissions, phone state first.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        request = launchAsking().getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once both permissions are granted, no request is made at all.
        assertNull(launchAsking().getLastRequestedPermission());
    }

    private ShadowActivity launchAsking() {
        // Cleared so the new activity does not finish itself as a second instance.
        UnityPlayer.currentActivity = null;
        ActivityController<UnityPlayerActivity> asking = Robolectric.buildActivity(UnityPlayerActivity.class);
        // The flag is set on the instance before setup, so it is already in effect while the
        // launch runs.
        asking.get().setEnableRequestPermission(true);
        return shadowOf(asking.setup().get());
    }
}
