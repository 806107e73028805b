/*
 * Starts the setup flow only on first creation, skipping it when recreated from saved state, and
 * closes itself on any result from it.
 */
package com.telvofen.openedgemobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvofen.openedgemobile.xweb.XWebLauncher;

public class SetupCardActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState == null){
			XWebLauncher.launchSetup(SetupCardActivity.this);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		finish();
	}

}
