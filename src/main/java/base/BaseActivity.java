package base;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity with a short view lookup.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected View findView(int id) {
        return findViewById(id);
    }
}
