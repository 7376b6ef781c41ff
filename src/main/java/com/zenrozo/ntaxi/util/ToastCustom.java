/*
 * Shows a long toast at the bottom centre using the app's toast layout, with its text taken from a
 * string resource id.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrozo.ntaxi.R;

public class ToastCustom {
	
	/**
	 * id must be a string resource, because TextView.setText(int) looks it up as one.
	 */
	public static void makeText(Context context, int id){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast,null);

        TextView text = (TextView)layout.findViewById(R.id.text);
        text.setText(id);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();		
	}

}
