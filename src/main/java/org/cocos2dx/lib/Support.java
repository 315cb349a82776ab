/*
 * At application start, this initialises ACRA, which per the annotation collects the last 400
 * info-level logcat lines in long format. It then commits preferences enabling reporting and
 * system-log collection before normal Application start-up.
 */
package org.cocos2dx.lib;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes( formKey = "YOUR_ACRA_FORM_KEY",
				logcatArguments = { "-t", "400", "-v", "long", "*:I" })
public class Support extends Application
{

	@Override
	public void onCreate()
	{
		Log.d("Support"," onCreate called");
		ACRA.init(this);

		SharedPreferences prefs = ACRA.getACRASharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("acra.disable", false);
		editor.putBoolean("acra.enable", true);
		editor.putBoolean("acra.syslog.enable", true);
		editor.commit();
		super.onCreate();
	}

}
