/*
 * Activity that performs only default creation and sets no content view.
 */
package com.baidu.installerplugin4;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
