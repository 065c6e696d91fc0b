/*
 * Activity whose creation only runs the base Activity setup and sets no content view.
 */
package com.baidu.installerplugin5;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
