/*
 * Stand-in for androidx.appcompat's AppCompatActivity, CordovaActivity's superclass: a plain
 * Activity, since the real one's resources don't link with Debian's aapt.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
