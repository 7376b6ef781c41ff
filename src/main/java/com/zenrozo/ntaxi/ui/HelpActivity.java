/*
 * Shows the help page from a fixed web address inside a WebView when Util reports a usable
 * network, and otherwise shows DialogUtil's no-network dialog. In both cases the screen is kept on
 * and the shared menu is built at position 6.
 */
package com.zenrozo.ntaxi.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.util.DialogUtil;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.Util;

public class HelpActivity extends AbstractController {
	
	private WebView webView;
	
	public static final int MENU_POSITION = 6;
	
    private static final String BASE_URL = "http://www.cab-company.example/";

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.help_screen);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = (WebView) findViewById(R.id.help_webview);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        if(Util.isNetWorkEnabled(this)){
        	try{
        		webView.loadUrl(BASE_URL);
        	}catch(Exception e){}
        }else{
        	DialogUtil.getShutDownNetWork(this).show();;
        }
        
        new MenuFeature(this, MENU_POSITION);

	}
}
