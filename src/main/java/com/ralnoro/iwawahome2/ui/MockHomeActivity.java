/*
 * Empty activity whose onCreate only calls the superclass and sets no content view.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.os.Bundle;

public class MockHomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

}
