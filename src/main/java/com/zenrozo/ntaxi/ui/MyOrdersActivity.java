/*
 * Lists the saved orders that are not completed, newest first, and lets the user open one or
 * delete it. setOrders reads the rows into orderItems and builds favoriteAdapter, which onCreate
 * then checks to decide whether to show the edit button. That button flips the adapter between
 * normal and removable mode, and the item click listener reads that mode to either open
 * DetailOrderActivity or ask to delete the row.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.FavoriteAdapder;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.models.Order;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.message.BasicNameValuePair;

public class MyOrdersActivity extends AbstractController {
	public static final int MENU_POSITION = 3;
	private ListView orders;
	private ArrayList<Order> orderItems;
	private MenuFeature menu;
	private FavoriteAdapder favoriteAdapter;
	
	/**
	 * Toggles the button label between the edit and conclude strings by comparing its current
	 * text, ignoring case, and flips the adapter's removable mode in step with it.
	 */
	private View.OnClickListener onEditClick = new View.OnClickListener() {
		public void onClick(View v) {
			Button bt = (Button) v;
			if (bt.getText().toString().equalsIgnoreCase(getResources().getString(R.string.top_bar_button_edit))) {
				bt.setText(R.string.top_bar_button_conclude);
			} else {
				bt.setText(R.string.top_bar_button_edit);
			}
			favoriteAdapter.invertRemovable();
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		// In removable mode a tap asks to delete the row; otherwise it opens the detail screen
		// with the order id under the "order" extra.
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
			if (favoriteAdapter.isRemovable()) {
				confirmRemove(index);
			} else {
				Intent intent = new Intent(MyOrdersActivity.this, DetailOrderActivity.class);
				intent.putExtra("order", orderItems.get(index).getId());			
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_orders_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		orders = (ListView) findViewById(R.id.my_orders_list);
		orders.setOnItemClickListener(onItemClick);

		// Must run before the count check below, because it creates favoriteAdapter.
		setOrders();

		menu = new MenuFeature(this, MENU_POSITION);

		if (favoriteAdapter.getCount() > 0) 
			menu.addTopButton(R.string.top_bar_button_edit, R.layout.top_bar_button, onEditClick);
	}
	
	private void setOrders() {
		orderItems = new ArrayList<Order>();
		try {
			// This local cursor shadows the orders field, which is why the adapter is set on
			// this.orders further down.
			Cursor orders = DatabaseUtil.getMyOrders(this, new BasicNameValuePair("completed", "0"), "myorder", null);
			while (orders.moveToNext()) {
				Order order = new Order(orders);
				order.setInserted(orders.getString(orders.getColumnIndex("inserted")));
				orderItems.add(order);
			}
			// Example with ids 5 and 9: compare(5, 9) returns 9 - 5 = 4, so 9 is placed before 5.
			Collections.sort(orderItems, new OrderComparator());
			orders.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Built even when reading fails, with whatever orders were collected before the exception,
		// possibly none.
		favoriteAdapter = new FavoriteAdapder(this, R.layout.favorite_item, orderItems, false);
		this.orders.setAdapter(favoriteAdapter);
	}
	
	private void confirmRemove(final int index) {
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, -1, R.string.confirm_remove, R.string.dialog_yes_button, R.string.dialog_no_button, R.layout.choice_dialog_red_green);
		dialog.setPositive(new BaseDialog.OnPositive() {
			public void choice() {
				try {
					// The finally block removes the row from the list and dismisses the dialog
					// whether or not the delete throws; once the list is empty the edit button is
					// taken off.
					DatabaseUtil.cleanSpecified("myorder", "id = " + orderItems.get(index).getId(), MyOrdersActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					favoriteAdapter.remove(index);
					if (favoriteAdapter.getCount() == 0)
						menu.removeTopButton(R.layout.top_bar_button);	
					dialog.dismiss();
				}
			}
		});
		dialog.setNegative(new BaseDialog.OnNegative() {
			public void choice() {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	
	// Newest orders (highest id) first
	private class OrderComparator implements Comparator<Order> {
		public int compare(Order lhs, Order rhs) {
			return  rhs.getId() - lhs.getId();
		}
	}
}
