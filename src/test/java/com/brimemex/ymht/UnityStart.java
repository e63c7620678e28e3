/*
 * Runs the app's Java side from the command line in place of the Unity engine. run launches
 * UnityPlayerActivity and splits the calls property into target, name and params. Each call goes
 * to PlatformHelper.jniCall or SDKService.jniCall, and the main looper is drained after each one.
 * printNews then prints the Unity messages and dialog that appeared since its last run, using two
 * fields to remember what it has already printed.
 */
package com.brimemex.ymht;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.wm.shh.ymssg.PlatformHelper;
import com.wm.shh.ymssg.SDKService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start: does Unity's part and no more. Android (Robolectric) launches UnityPlayerActivity,
 * then each call of -Dcalls="Target name params;..." goes to PlatformHelper.jniCall or
 * SDKService.jniCall, and what would reach the game is printed. Not part of the test suite:
 * run it with mvn -q test -Dtest=UnityStart -Dcalls="...".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    /**
     * Index of the first Unity log entry not yet printed. It only grows, so each message is
     * printed once.
     */
    private int messagesShown = 0;
    /**
     * The last dialog printed, so a dialog that stays open is not printed again after later calls.
     */
    private AlertDialog dialogShown = null;

    @Test
    public void run() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        printNews();
        for (String call : System.getProperty("calls", "").split(";")) {
            // A limit of 3 keeps spaces inside the params: "PlatformHelper getValue a b" gives
            // params "a b".
            String[] parts = call.trim().split(" ", 3);
            // Entries with fewer than two words are skipped, such as the single empty string an
            // unset property gives.
            if (parts.length < 2) continue;
            String params = parts.length > 2 ? parts[2] : "";
            System.out.println("> " + parts[0] + " " + parts[1] + " " + params);
            // Any target other than PlatformHelper goes to SDKService, and only PlatformHelper's
            // return value is printed.
            if (parts[0].equals("PlatformHelper")) {
                System.out.println("  returned: " + PlatformHelper.jniCall(parts[1], params));
            } else {
                SDKService.jniCall(parts[1], params);
            }
            shadowOf(Looper.getMainLooper()).idle();
            printNews();
        }
    }

    private void printNews() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("  UnitySendMessage " + messages.get(messagesShown).msg);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("  dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                // Buttons with empty text are left out.
                if (dialog.getButton(which).getText().length() > 0) {
                    System.out.println("  button: " + dialog.getButton(which).getText());
                }
            }
        }
    }
}
