/*
 * Shows a popup with no title bar on a transparent window, taking its title, body and single
 * button label from the "title", "content" and "text_button" extras; the button closes it.
 */
package com.telvofen.openedgemobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PopupOneButtonDialogActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.popup_one_button);
		
		Intent intent = getIntent();
		// Assumes the intent carries extras; with none, the getString calls below throw a
		// NullPointerException.
		Bundle extras = intent.getExtras();
		
		TextView tvContent = (TextView) findViewById(R.id.txtContent);
		Button btnText = (Button) findViewById(R.id.customTextButton);
		TextView tvTitle = (TextView) findViewById(R.id.txtTitle);

		
		btnText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)  {			
				finish();
			}
		});
				
		tvTitle.setText(extras.getString("title"));
		tvContent.setText(extras.getString("content"));
		btnText.setText(extras.getString("text_button"));	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the popup never survives another activity or screen coming to
		// the front.
		finish();
	}
}
