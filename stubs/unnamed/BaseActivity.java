/*
 * Stand-in for the Android embedding of the cross-platform front end, which can't run here: the
 * activity that hosts its method channel is a plain Activity.
 */
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
