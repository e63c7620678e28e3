// Replacement for the game-friend core SDK's listener registry, which no registry serves: it keeps
// each registered listener and hands every lifecycle call of the activity on to all of them.
package com.gamefriend.core.init_no_uni;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps registered listeners in a static list, duplicates included and none removed; each static
 * lifecycle method passes its arguments to all of them in registration order, and a listener added
 * during a dispatch waits for the next call.
 */
public class MainActivityListener {

    private static final List<MainActivityListenerDefault> listeners = new CopyOnWriteArrayList<>();

    public static void register(MainActivityListenerDefault listener) {
        listeners.add(listener);
    }

    public static void onPreCreate(Bundle savedInstanceState) {
        for (MainActivityListenerDefault l : listeners) l.onPreCreate(savedInstanceState);
    }

    public static void onPostCreate(Bundle savedInstanceState) {
        for (MainActivityListenerDefault l : listeners) l.onPostCreate(savedInstanceState);
    }

    public static void onStart() {
        for (MainActivityListenerDefault l : listeners) l.onStart();
    }

    public static void onRestart() {
        for (MainActivityListenerDefault l : listeners) l.onRestart();
    }

    public static void onResume() {
        for (MainActivityListenerDefault l : listeners) l.onResume();
    }

    public static void onPause() {
        for (MainActivityListenerDefault l : listeners) l.onPause();
    }

    public static void onStop() {
        for (MainActivityListenerDefault l : listeners) l.onStop();
    }

    public static void onDestroy() {
        for (MainActivityListenerDefault l : listeners) l.onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (MainActivityListenerDefault l : listeners) l.onActivityResult(requestCode, resultCode, data);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (MainActivityListenerDefault l : listeners) l.onConfigurationChanged(newConfig);
    }

    public static void onNewIntent(Intent intent) {
        for (MainActivityListenerDefault l : listeners) l.onNewIntent(intent);
    }

    public static void onBackPressed() {
        for (MainActivityListenerDefault l : listeners) l.onBackPressed();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (MainActivityListenerDefault l : listeners) l.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
