package com.garbelor.greenservice;

import android.app.Activity;

/**
 * Base class of the app's screens; each screen applies its own skin and statistics.
 */
public class ParentActivity extends Activity {
}
