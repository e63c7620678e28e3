// Replacement for the game-friend core SDK's listener type, which no registry serves: every
// lifecycle step does nothing unless a subclass overrides it.
package com.gamefriend.core.init_no_uni;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class MainActivityListenerDefault {

    public void onPreCreate(Bundle savedInstanceState) { }

    public void onPostCreate(Bundle savedInstanceState) { }

    public void onStart() { }

    public void onRestart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onDestroy() { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onConfigurationChanged(Configuration newConfig) { }

    public void onNewIntent(Intent intent) { }

    public void onBackPressed() { }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
}
