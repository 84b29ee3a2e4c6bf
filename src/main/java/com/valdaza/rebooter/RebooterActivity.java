/*
 * Activity with no layout of its own: onCreate shows the default reboot options dialog, and the
 * listener finishes the activity whether an option runs or the dialog is cancelled.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.os.Bundle;

import com.valdaza.apps.root.Rebooter;

public class RebooterActivity extends Activity {

	private RebootHelper mRebooter;
	private RebootHelper.OnRebootOptionSelectedListener mOnRebootOptionSelectedListener = new RebootHelper.OnRebootOptionSelectedListener() {
		
		@Override
		public void OnOptionSelected(Rebooter.RebootOption option, boolean success) {
			RebooterActivity.this.finish();
		}
		
		@Override
		public void OnCancelled() {
			RebooterActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mRebooter = new RebootHelper(this);
		// The listener must be set before showOptions, because the dialog captures it when built.
		mRebooter.setOnRebootOptionSelectedListener(mOnRebootOptionSelectedListener);
		mRebooter.showOptions();
	}
}
