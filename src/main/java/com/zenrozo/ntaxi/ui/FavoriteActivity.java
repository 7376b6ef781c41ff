/*
 * Shows the orders flagged as favorite, nearest first, and lets the user either reuse one as a new
 * order or switch into removal mode and unflag entries. onCreate loads the rows through
 * setFavorites, which builds the adapter that the click handlers, the edit toggle and
 * removeFavorite all share. The edit button is added only when that adapter starts non-empty, and
 * it is taken away when the last entry is removed. Tapping an entry reads the adapter's removable
 * flag to choose between confirming a removal and launching OrderActivity.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.FavoriteAdapder;
import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Order;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.map.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.message.BasicNameValuePair;

public class FavoriteActivity extends AbstractController {

	private MenuFeature menu;
	private ListView favorites;
	private ArrayList<Order> favoriteItems;
	private FavoriteAdapder favoriteAdapter;
	
	public static final int MENU_POSITION = 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_screen);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        favorites = (ListView)findViewById(R.id.favorite_list);
        favorites.setOnItemClickListener(onItemClick);
        // setFavorites must run before the count check below, because it is what assigns
        // favoriteAdapter; the item listener is already attached, so taps work as soon as the
        // adapter fills the list.
        setFavorites();
        menu = new MenuFeature(this, MENU_POSITION);
        // The menu exists by now, so the edit button can be attached, and only when at least one
        // favorite was loaded.
        if(favoriteAdapter.getCount() > 0){
        	menu.addTopButton(R.string.top_bar_button_edit, R.layout.top_bar_button, onEditClick, true);
        }
    }

    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    /**
     * Rebuilds favoriteItems from every myorder row whose favorite column is 1, turning each row
     * into an Order through its cursor constructor, then sorts by distance from the user. Any
     * exception is swallowed, so a failure part-way keeps the rows read so far, unsorted if the
     * sort never ran.
     */
    private void setFavorites(){
    	Order o;
    	favoriteItems = new ArrayList<Order>();
    	Cursor favoritesCursor = null;
    	try{
    		favoritesCursor = DatabaseHelper.getInstance(this).query("SELECT * FROM myorder WHERE favorite = 1");
    		while(favoritesCursor.moveToNext()){
    			o = new Order(favoritesCursor);
    			favoriteItems.add(o);
    		}
    		Collections.sort(favoriteItems, new FavoriteOrderController());
    	}catch(Exception e){}
    	
    	// The adapter is created and attached only when the query returned a cursor; it wraps the
    	// same favoriteItems list that onItemClick and removeFavorite index into.
    	if(favoritesCursor != null){
    		favoritesCursor.close();
    		favoriteAdapter = new FavoriteAdapder(this, R.layout.favorite_item, favoriteItems, true);
    		favorites.setAdapter(favoriteAdapter);
    	}
    }
    
    
    /**
     * Switches the button label between the edit and conclude strings by comparing its current
     * text case-insensitively, then flips the adapter's removable mode, which onItemClick reads to
     * decide what a tap does.
     */
    private View.OnClickListener onEditClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Button bt = (Button) v;
			if(bt.getText().toString().equalsIgnoreCase(getResources().getString(R.string.top_bar_button_edit))){
				bt.setText(R.string.top_bar_button_conclude);
			}else{
				bt.setText(R.string.top_bar_button_edit);
			}
			
			favoriteAdapter.invertRemovable();
		}
    	
    };
    
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int index, long id) {
			// In removal mode a tap only asks for confirmation; otherwise the order's address,
			// payment, observation, car type, destiny and bring values go to OrderActivity as
			// extras.
			if(favoriteAdapter.isRemovable()){
				confirmRemove(index);
			}else{
				Order current = favoriteItems.get(index);
				Intent intent = new Intent(FavoriteActivity.this, OrderActivity.class);
    			intent.putExtra("place", current.getAddress().toString());
    			intent.putExtra("payment", current.getPayment());
    			intent.putExtra("observations", current.getObservation());
    			intent.putExtra("cartype", current.getCarType());
    			intent.putExtra("destiny", current.getDestiny());
    			intent.putExtra("bring", current.getBring());
    			
    			// The order screen opens only for a loaded profile whose activated value is above
    			// zero, and this screen finishes so that back does not return here; otherwise
    			// Profile.callTaxiNeedProfile handles the missing profile.
    			if(Global.get().profile != null && Global.get().profile.getActivated() > 0){
    				startActivity(intent);
    				finish();
    			}else{
    				Profile.callTaxiNeedProfile(FavoriteActivity.this, menu);
    			}
			}
		}
    	
    };
    
    /**
     * The index is captured as final so that the positive callback removes the tapped entry; the
     * negative choice cancels without changing anything.
     */
    private void confirmRemove(final int index){
    	
    	final BaseDialog dialog = new BaseDialog(this, 
    			R.drawable.ic_refresh, -1, R.string.confirm_remove, 
    			R.string.dialog_yes_button, R.string.dialog_no_button, 
    			R.layout.choice_dialog_red_green);
    	
    	dialog.setPositive(new BaseDialog.OnPositive(){

			@Override
			public void choice() {
				removeFavorite(index);
				dialog.dismiss();
			}
    		
    	});
    	dialog.setNegative(new BaseDialog.OnNegative(){

			@Override
			public void choice() {
				dialog.cancel();
			}
    		
    	});
    	dialog.show();
    	
    }
    
    /**
     * Sets the row's favorite column to 0 by its id, so the next setFavorites query skips it. The
     * adapter removal sits in finally, so the entry leaves the list even if the database update
     * throws, and the edit button is dropped once the list is empty.
     */
    private void removeFavorite(int index){
    	try{
    	    DatabaseUtil.updateField(this, "myorder", new BasicNameValuePair("favorite", "0"), favoriteItems.get(index).getId());
    	}catch(Exception e){}
    	finally{
    		favoriteAdapter.remove(index);
    		if(favoriteAdapter.getCount() == 0){
    			menu.removeTopButton(R.layout.top_bar_button);
    		}
    	}
    }
    
    /**
     * Orders favorites nearest first. The user's position is read when the comparator is built,
     * with index 0 as latitude and index 1 as longitude, and compare returns 1, -1 or 0 from the
     * two distances.
     */
    private class FavoriteOrderController implements Comparator<Order>{

    	double currentLatitude = MapUtil.getUserPosition(FavoriteActivity.this)[0];
    	double currentLongitude = MapUtil.getUserPosition(FavoriteActivity.this)[1]; 
    			
		@Override
		public int compare(Order lhs, Order rhs) {
			double mLhs = distance(currentLatitude, currentLongitude, lhs.getLatitude(), lhs.getLongitude());
			double mRhs = distance(currentLatitude, currentLongitude, rhs.getLatitude(), rhs.getLongitude());
			
			return (mLhs > mRhs) ? 1 : (mLhs < mRhs) ? -1 : 0;
		}
		
		/**
		 * Uses the spherical law of cosines: acos gives the central angle, which is converted to
		 * degrees, and each degree counts as 60 nautical miles times 1.1515, about 69.09 statute
		 * miles. Example: two points one degree of latitude apart on the same meridian give theta
		 * 0, an angle of 1 degree and a result of about 69.09.
		 */
		private double distance(double lat1, double lon1, double lat2, double lon2) {

		      double theta = lon1 - lon2;
		      double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) 
		                    + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		      dist = Math.acos(dist);
		      dist = rad2deg(dist);
		      return 60 * dist * 1.1515;

	    }
	    /*::	This function converts decimal degrees to radians						 :*/
	  
	    private double deg2rad(double deg) {
	      return (deg * Math.PI / 180.0);
	    }

	   /*::	This function converts radians to decimal degrees						 :*/
	    
	    private double rad2deg(double rad) {
	      return (rad * 180.0 / Math.PI);
	    }
    	
    }
    
}
