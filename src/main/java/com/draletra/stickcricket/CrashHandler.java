/*
 * When created, this activity starts a crash-reporting session and then, on a background thread,
 * reads recent info-level logcat lines. It keeps only the block that starts at a line beginning
 * "***" and ends at "Activity pause timeout", joining those lines with "<br>". Back on the main
 * thread it throws a runtime exception carrying that text.
 */
package com.draletra.stickcricket;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CrashHandler extends Activity
{	

	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		final CrashHandler activity = this;
		
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>()
		{
			private String logOutput;
			private Process logcatProcess;

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					Log.d("CrashHandler","Entering doInBackground");
					// "-t 150" prints the last 150 lines and exits, so the read loop ends; "-v
					// raw" drops prefixes, so startsWith sees the message itself.
					logcatProcess = Runtime.getRuntime().exec(new String[] {"logcat", "-t", "150", "-v", "raw", "*:I" });
					InputStream stream = logcatProcess.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(stream), 8096);
					StringBuilder log = new StringBuilder();
					String line;
					boolean inStackTrace = false;
					while ((line = br.readLine()) != null)
					{
						// A later "***" reopens capture, so several blocks can be appended.
						if (!inStackTrace && line.startsWith("***"))
							inStackTrace = true;
						if (inStackTrace && line.startsWith("Activity pause timeout"))
							inStackTrace = false;
						if (inStackTrace)
						{
							// The pid line is replaced with fixed zero ids and the package name.
							if (line.startsWith("pid:"))
								line = "pid: 0000, tid: 0000  >>> com.draletra.stickcricket <<<";
							log.append("<br>").append(line);
						}
					}
					// On IOException logOutput stays null, so the exception carries a null
					// message.
					logOutput = log.toString();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Destroying the process also closes its streams, and with them the reader.
					if (logcatProcess != null)
						logcatProcess.destroy();
				}
				
				return null;
			}
			
			protected void onCancelled()
			{
				logcatProcess.destroy();
			}
			
			protected void onPostExecute(Void result)
			{
				Log.d("CrashHandler","Throwing Cocos2dxException");
				// Nothing here catches this, so it propagates uncaught on the main thread.
				throw new Cocos2dxException(activity,logOutput);
			}
			
		};

		t.execute();
		
	}
	
	private static class Cocos2dxException extends RuntimeException
	{
		private CrashHandler activity;

		public Cocos2dxException(CrashHandler aActivity, String message)
		{
			super(message);
			activity = aActivity;
		}
	}
}
