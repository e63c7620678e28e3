package com.brimemex.ymht;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Launches UnityPlayerActivity as Android does before each test, as the game's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {

    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;
    protected Application app;

    @Before
    public void launch() {
        // Statics outlive a test in Robolectric's sandbox; a new process starts with none (the
        // FileProvider keeps the roots of the first test's data folder).
        UnityPlayer.currentActivity = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        beforeLaunch();
        activity = controller.setup().get();
        app = activity.getApplication();
    }

    /** Device state that must be in place before onCreate. */
    protected void beforeLaunch() {
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What UnitySendMessage passed to the game, as "GameObject.Method(message)". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
