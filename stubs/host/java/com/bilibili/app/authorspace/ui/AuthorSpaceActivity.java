/* Stand-in for the host app's author page. */
package com.bilibili.app.authorspace.ui;

import android.app.Activity;

public class AuthorSpaceActivity extends Activity {
}
