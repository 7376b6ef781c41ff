/*
 * Map-based counterpart of the plain base activity: keeps the display awake and registers itself
 * as the context where message dialogs appear.
 */
package com.zenrozo.ntaxi;

import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;

public abstract class AbstractMapController  extends MapActivity{

    @Override
    public void onCreate(Bundle saveInstanceState){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(saveInstanceState);
        MessageWatcherService.registredContext=this;
    }

}
