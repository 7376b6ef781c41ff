/*
 * Process-wide helper around the Parse backend: it saves a ride's payment with a bounded number of
 * retries, posting a CancelRide event when all of them fail, and creates a Parse user from the
 * stored profile.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;
import android.util.Log;

import com.zenrozo.ntaxi.events.CancelRide;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.parse.Pagamento;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.greenrobot.eventbus.EventBus;

public class ParseUtil {
  public static String TAG = "ParseUtil";

  private Context c;

  private static ParseUtil instance;

  /**
   * Retry count shared by every save through this instance; it is reset to 0 on success or after
   * giving up.
   */
  private int attemptSave = 0;

  /**
   * The instance is created lazily on first use and then reused, so attemptSave carries over
   * between calls.
   */
  public static ParseUtil getInstance() {
    if (instance == null) {
      instance = new ParseUtil();
    }
    return instance;
  }

  public void saveRide(final Pagamento pagamento) {
    Log.d(TAG, "Salvando corrida com card " + pagamento.getCartao());
    pagamento.saveInBackground(new SaveCallback() {
      public void done(ParseException e) {
        // On success the linked coupon, if any, is pointed back at this payment and saved in the
        // background without waiting for the result.
        if (e == null) {
          Log.d(TAG, "pagamento save success " + pagamento.toString());
          if (pagamento.getCupom() != null) {
            pagamento.getCupom().setPagamento(pagamento);
            pagamento.getCupom().saveInBackground();
          }
          attemptSave = 0;
        } else {
          // With the counter starting at 0, the first two failures retry (0 to 1, then 1 to 2) and
          // the third posts CancelRide, so a payment is tried at most three times.
          if (attemptSave > 1) {
            Log.d(TAG, "pagamento save fail attempt > 5 , cancel pagamento " + pagamento.toString());
            attemptSave = 0;
            EventBus.getDefault().post(new CancelRide(0L));
          } else {
            Log.d(TAG, "pagamento save fail, try again " + pagamento.toString());
            attemptSave++;
            // Each retry starts a fresh background save with a new callback.
            saveRide(pagamento);
          }
        }
      }
    });
  }

  /**
   * Blocking call that does nothing when no profile is stored; the phone number becomes the
   * username and is also stored as telefone.
   */
  public void signUp() throws ParseException {
    if (Global.get().profile != null) {
      ParseUser user = new ParseUser();
      user.setUsername(Global.get().profile.getPhone());
      user.setPassword(Global.get().profile.getPhone());
      if (Global.get().profile.getEmail() != null)
        user.setEmail(Global.get().profile.getEmail());
      user.put("telefone", Global.get().profile.getPhone());
      user.put("nome", Global.get().profile.getName());
      // Runs synchronously and throws ParseException when the backend rejects the new user.
      user.signUp();
    }
  }
}
