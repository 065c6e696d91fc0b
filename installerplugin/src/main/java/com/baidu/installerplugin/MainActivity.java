/*
 * An activity that does nothing beyond the platform's default creation steps.
 */
package com.baidu.installerplugin;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android throws an exception if an activity skips this super call.
		super.onCreate(savedInstanceState);
	}
}
