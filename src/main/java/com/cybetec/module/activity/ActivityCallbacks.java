/*
 * Activity lifecycle events forwarded to a helper object; onActivityResult and onBackPressed hand
 * a boolean result back to the caller.
 */
package com.cybetec.module.activity;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityCallbacks {

	void onCreate(Bundle savedInstanceState);
	void onDestroy();
	void onStart();
	void onStop();
	void onResume();
	void onPause();
	void onSaveInstanceState(Bundle outState);
	
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	boolean onBackPressed();
}
