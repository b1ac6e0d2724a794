/*
 * Shows the bienvenida layout and, after a two-second delay posted on a Handler, starts
 * CalnonixTabs and finishes itself so that back does not return here.
 */
package com.calnonix.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.calnonix.R;

public class Bienvenida extends CalnonixActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bienvenida);
		
		new Handler().postDelayed (new Runnable()
		{
			@Override
			public void run() {
				Intent i = new Intent(Bienvenida.this, CalnonixTabs.class);
				startActivity(i);
				finish();
			}
		}, 2000);
	}
}
