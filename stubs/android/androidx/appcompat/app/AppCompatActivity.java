/*
 * Stand-in for androidx.appcompat's AppCompatActivity (not served by the registries here): a
 * framework Activity whose resources follow the language chosen through AppCompatDelegate.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class AppCompatActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppCompatDelegate.apply(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.open.add(this);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.open.remove(this);
        super.onDestroy();
    }
}
