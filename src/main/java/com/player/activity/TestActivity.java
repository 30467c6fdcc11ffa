/*
 * Activity that only runs the base onCreate; it sets no layout, and its two view fields stay null.
 */
package com.player.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class TestActivity extends Activity{
	EditText mTextUri = null;
	Button mButtonPlay = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
}
