package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Stand-in for Qt's Android bindings (QtActivity), which no registry serves: a plain Activity.
 * The key codes that MainActivity hands to Qt through super are logged, one line each, so a run
 * can see what reached Qt.
 */
public class QtActivity extends Activity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("QtActivity", "onKeyDown " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("QtActivity", "onKeyUp " + keyCode);
        return super.onKeyUp(keyCode, event);
    }
}
