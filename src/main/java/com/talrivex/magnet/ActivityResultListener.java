/*
 * Callback contract for delivering an activity's result, keyed by request code.
 */
package com.talrivex.magnet;

import android.content.Intent;

interface ActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
