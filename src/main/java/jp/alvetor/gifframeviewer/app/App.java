/*
 * Application subclass whose startup runs an empty initialize step, and which hands out the
 * default SharedPreferences for any given Context through a static helper.
 */
package jp.alvetor.gifframeviewer.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import android.preference.PreferenceManager;

public class App extends Application {
    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void initialize() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

}
