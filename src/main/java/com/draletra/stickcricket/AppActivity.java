/*
 * Sets an empty FrameLayout as the activity's whole content and hands it, with the activity, to
 * the CrossPromoHelper singleton.
 */
package com.draletra.stickcricket;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.draletra.ads.CrossPromoHelper;

public class AppActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		CrossPromoHelper.getInstance().init(this, frameLayout);
	}
}
