/*
 * Offers four ways to invite others, with one click listener shared by all four buttons that picks
 * the channel by view id. The tweet, Facebook and email paths first check Util.isNetWorkEnabled
 * and show DialogUtil's no-network dialog when it fails. The SMS path opens SendSMSActivity
 * without that check. The menu is built at position 4 after the listeners are attached.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.util.DialogUtil;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.Util;

public class InviteActivity extends AbstractController {
	
	private Button twitterButton, facebookButton, smsButton, emailButton;
	
	public static final int MENU_POSITION = 4;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_screen);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        twitterButton = (Button) findViewById(R.id.share_on_twitter);
        facebookButton = (Button) findViewById(R.id.share_on_facebook);
        smsButton = (Button) findViewById(R.id.share_on_sms);
        emailButton = (Button) findViewById(R.id.share_on_email);
        twitterButton.setOnClickListener(onInvite);
        facebookButton.setOnClickListener(onInvite);
        smsButton.setOnClickListener(onInvite);
        emailButton.setOnClickListener(onInvite);
        
        new MenuFeature(this, MENU_POSITION);

	}
	
	/**
	 * Each case is keyed to one of the four button ids set up in onCreate; any other view falls
	 * through to default and does nothing.
	 */
	private View.OnClickListener onInvite = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			String url;
			switch (view.getId()) {
			case R.id.share_on_twitter:
				if(Util.isNetWorkEnabled(InviteActivity.this)){
					// The tweet text comes from a string resource appended to the compose address,
					// and the ACTION_VIEW intent leaves the choice of app or browser to the
					// system.
					url = "https://twitter.com/intent/tweet?text="+getText(R.string.twitter_text);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}else{
					DialogUtil.getShutDownNetWork(InviteActivity.this).show();;
				}
				
				break;
			case R.id.share_on_facebook:
				if(Util.isNetWorkEnabled(InviteActivity.this)){
					postOnWall();
					
				}else{
					DialogUtil.getShutDownNetWork(InviteActivity.this).show();;
				}
				
				break;
				
			case R.id.share_on_email:
				// Email invites are written in SendEmailActivity rather than through a system mail
				// intent, and only when a network is present.
				if(Util.isNetWorkEnabled(InviteActivity.this))
					startActivity(new Intent(InviteActivity.this, SendEmailActivity.class));
				else
					DialogUtil.getShutDownNetWork(InviteActivity.this).show();
				break;
			// There is no connectivity check here, so SMS invites can be started offline.
			case R.id.share_on_sms:
				startActivity(new Intent(InviteActivity.this, SendSMSActivity.class));
				break;
			default:
				break;
			}
		}
		
	};
	
	private void postOnWall(){
		
	}
	
	private void saveKey(String keySet){
		SharedPreferences pref = getSharedPreferences("facebook", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("keySet", keySet);
		editor.commit();
	}
	
	private String getKey(){
		SharedPreferences pref = getSharedPreferences("facebook", Context.MODE_PRIVATE);
		
		String key = pref.getString("keySet", null);
		
		if(key != null)
			return key;
		return null;
	}
}
