/*
 * Empty activity that adds nothing to the platform Activity's default behavior.
 */
package com.telvora.telvora.userpage;

import android.app.Activity;

public class UserFeelActivity extends Activity {
}
