/*
 * Base activity for the app's plain screens: each keeps the display awake, becomes the context
 * where message dialogs appear, and ignores the back key.
 */
package com.zenrozo.ntaxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public abstract class AbstractController extends Activity {

	 @Override
	    public void onCreate(Bundle saveInstanceState){
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        super.onCreate(saveInstanceState);
	        MessageWatcherService.registredContext=this;
	    }

	    /**
	     * The empty body swallows every back press, so these screens never close by back
	     * navigation.
	     */
	    @Override
	    public void onBackPressed(){}

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }

}
