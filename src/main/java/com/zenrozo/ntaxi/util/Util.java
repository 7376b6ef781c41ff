/*
 * Static helpers with no state of their own. The Parse login and payment-loading helpers read
 * Global and start their background work only when it holds nothing yet, so in every other case
 * their callbacks never fire.
 */
package com.zenrozo.ntaxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;

import com.zenrozo.ntaxi.LocationService;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.parse.FormaPagamento;
import com.zenrozo.ntaxi.ui.MainActivity;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

public final class Util {
	
	/**
	 * Returns true only for an active network that reports itself connected; no active network
	 * gives false.
	 */
	public static boolean isNetWorkEnabled(Context context){
		ConnectivityManager conMgr = (ConnectivityManager) 
			       context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			if (activeNetwork != null && 
			                       activeNetwork.isConnected()) {
			    return true;
			}
			return false;
	}
	
	/**
	 * Codes fall into three payment names; for example, "202" gives CRED_CARRO. The method then
	 * returns the first entry of pgtos with that exact name, or null if none matches. choice must
	 * not be null.
	 */
	public static FormaPagamento getFormaPagamento(String choice, List<FormaPagamento> pgtos){
		String nome = "";
		if(choice.equals("001")){
			nome = "DINHEIRO";
		}else if(choice.equals("201") || choice.equals("202") || choice.equals("203") || choice.equals("204")
				|| choice.equals("101") || choice.equals("102") || choice.equals("103") || choice.equals("107")
				|| choice.equals("108")){
			nome = "CRED_CARRO";
		}else if (choice.equals("701")){
			nome = "CRED_APP";
		}

		for (FormaPagamento formaPagamento : pgtos){
			if(formaPagamento.getNome().equals(nome)){
				return formaPagamento;
			}
		}
		return null;
	}

	/**
	 * On yes, the current activity is finished, MainActivity is started with CLEAR_TOP and an EXIT
	 * extra, and LocationService is stopped. On no, the dialog is only cancelled.
	 */
	public static void confirmQuit(final Activity activity) {

		final BaseDialog dialog = new BaseDialog(activity,
				R.drawable.ic_quit, R.string.menu_quit,
				R.string.dialog_quit_msg, R.string.dialog_yes_button,
				R.string.dialog_no_button, R.layout.choice_dialog_red_green);
		dialog.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				Intent intent = new Intent(activity.getApplicationContext(),
						MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);

				activity.finish();
				activity.startActivity(intent);
				activity.stopService(new Intent(activity, LocationService.class));
				dialog.dismiss();
			}

		});
		dialog.setNegative(new BaseDialog.OnNegative() {

			@Override
			public void choice() {
				dialog.cancel();
			}
		});
		dialog.show();
	}


	/**
	 * Both strings are parsed as dd/MM/yyyy, and a string that fails to parse leaves its
	 * millisecond value at 0. The difference is divided by 86,400,000 ms with truncation and made
	 * absolute, so swapping the arguments gives the same count.
	 */
	public static int daysBetweenDates(String inicial, String  fim) throws ParseException{
		GregorianCalendar cal1 = new GregorianCalendar();
		GregorianCalendar cal2 = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		long milis1=0, milis2=0;
		try {
			cal1.setTime(sdf.parse(inicial));
			cal2.setTime(sdf.parse(fim));
			milis1 = cal1.getTimeInMillis();
			milis2 = cal2.getTimeInMillis();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
		long diff = milis2 - milis1;
		int dias = (int) (diff / (24 * 60 * 60 * 1000));

		return Math.abs(dias);
	}
	
	/**
	 * Matching is exact and case-sensitive; null or unknown names get the generic credit drawable.
	 */
	public static int getCardDrawable(String cardName){
		
		if("Visa".equals(cardName))
			return R.drawable.visa;
		
		else if("American Express".equals(cardName))
			return R.drawable.amex;
		
		else if("Diners Club".equals(cardName))
			return R.drawable.diners; 
		
		else if("MasterCard".equals(cardName))
			return R.drawable.mastercard;
		
		return R.drawable.credit;
	}

	/**
	 * Diners Club has no string of its own and maps to the same payment_credit string as the
	 * fallback.
	 */
	public static int getCardString(String cardName){

		if("Visa".equals(cardName))
			return R.string.credit_visa;

		else if("American Express".equals(cardName))
			return R.string.credit_amex;

		else if("Diners Club".equals(cardName))
			return R.string.payment_credit;

		else if("MasterCard".equals(cardName))
			return R.string.credit_master;

		return R.string.payment_credit;
	}

	/**
	 * Logs in with the profile phone as both username and password. Exceptions, such as from a
	 * missing profile, are only printed, and the callback is then not called.
	 */
	public static void loginParse(LogInCallback callback) {
		try {
			if (Global.get().parseUser == null) {
				ParseUser.logInInBackground(Global.get().profile.getPhone(),
						Global.get().profile.getPhone(), callback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadPayments(FindCallback<FormaPagamento> callback) {

		if(Global.get().formaPagamentosList == null) {
			ParseQuery<FormaPagamento> q = ParseQuery.getQuery(FormaPagamento.class);
			q.findInBackground(callback);
		}

	}
}
