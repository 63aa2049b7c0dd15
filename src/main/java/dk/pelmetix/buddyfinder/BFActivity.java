/*
 * Base activity for the app's screens: on creation it logs and sets the sliding menu layout, and
 * during each visible period it opens and closes analytics and crash-report sessions. Whether
 * those sessions run depends on static flags that BFApplication.onCreate sets before any activity
 * is created.
 */
package dk.pelmetix.buddyfinder;

import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BFActivity extends SlidingFragmentActivity {
	public BFApplication getBFApplication() {
		return (BFApplication) getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BFApplication.logVerbose("%s.onCreate()", getClass().getSimpleName());
		
		// The menu_slide layout becomes the panel shown behind the content when the sliding menu
		// opens.
		setBehindContentView(R.layout.menu_slide);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Flurry analytics aka user tracking
		if (BFApplication.sUseFlurry) {
			FlurryAgent.onStartSession(this, BFApplication.sFlurryApiKey);
		}
		
		if (BFApplication.sUseBugSense) {
			BugSenseHandler.startSession(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Flurry analytics aka user tracking
		if (BFApplication.sUseFlurry) {
			FlurryAgent.onEndSession(this);
		}
		
		if (BFApplication.sUseBugSense) {
			BugSenseHandler.closeSession(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		BFApplication.logVerbose("%s.onDestroy()", getClass().getSimpleName());
	}
}
