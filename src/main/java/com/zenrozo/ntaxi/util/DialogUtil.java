/*
 * Builds the alert shown when the network connection is lost, with one OK button that simply
 * closes it.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

public final class DialogUtil {

	public static BaseDialog getShutDownNetWork(final Context context) {
		// The dialog is final so the button callback below can dismiss this same instance.
		final BaseDialog d = new BaseDialog(context, R.drawable.ic_refresh,
				R.string.alert, R.string.alert_internet_out,
				R.string.dialog_ok_button, -1);
		d.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				d.dismiss();
			}
		});

		return d;
	}
}
