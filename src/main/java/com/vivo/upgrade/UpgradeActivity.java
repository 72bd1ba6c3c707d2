/*
 * Launcher-style activity that stores the display density in a static field before anything else.
 * SelfUpdateDialog reads that field to size its message. It then initialises CheckUpdateManager
 * with an exit callback that finishes the activity, and runs a check with false. Tapping its text
 * view runs a check again with true.
 */
package com.vivo.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

public class UpgradeActivity extends Activity{
	
	public static float density = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		density = dm.density;
		
		CheckUpdateManager.getInstance().init(this, this.getPackageName() , new CheckUpdateManager.ExitApp() {
			
			@Override
			public void onExit() {
				finish();
			}
		});
		
		CheckUpdateManager.getInstance().checkUpdate(this, false);
		TextView tv = new TextView(this);
		tv.setText("check by user");
		tv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CheckUpdateManager.getInstance().checkUpdate(UpgradeActivity.this, true);
			}
		});
		
		setContentView(tv);
	}
	

}
