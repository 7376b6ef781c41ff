/*
 * Edits the options of a taxi order: car type, one destination or discount choice, and items to
 * bring. onCreate restores the widgets from the "cartype", "destiny" and "bring" extras of the
 * starting intent, then attaches a listener that keeps at most one destination or discount box
 * checked and tracks it in lastCheckedId. The back button turns the widget state back into the
 * same code strings and returns them as the activity result before finishing.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;

import java.util.ArrayList;

public class OrderOptionsActivity extends AbstractController {
	private RadioGroup carType;
	private CheckBox destinyNeighborhood;
	private CheckBox destinyArround;
	private CheckBox destinyAirport;
	private CheckBox destinyTrip;
	
	private CheckBox uninter;
	private CheckBox fiep;
	private CheckBox gazeta;
	private CheckBox volvo;
	private CheckBox alice;
	private CheckBox rotary;
	
	private ToggleButton bringBag;
	private ToggleButton bringShop;
	private ToggleButton bringAnimal;
	
	private Button btnBack;
	
	/**
	 * This is the id of the checked destination or discount box, and it is what gets returned as
	 * the destiny. It is 0 when none is checked, which matches no case, so the destiny is returned
	 * as "".
	 */
	private int lastCheckedId;
	
	
	// Keeps only one destination or discount checked at a time
	private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
		// When the user unchecks the box that is already the last checked one, the ids match, the
		// switch is skipped and lastCheckedId becomes 0. When a different box is checked, the
		// switch unchecks the previous one, so at most one stays checked. Example: with the
		// airport box checked, checking fiep unchecks airport and leaves lastCheckedId equal to
		// the fiep id.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() != lastCheckedId) {
				switch (lastCheckedId) {
				case R.id.destiny_around:
					destinyArround.setChecked(false);
					break;
				case R.id.destiny_airport:
					destinyAirport.setChecked(false);
					break;
				case R.id.destiny_neighborhood:
					destinyNeighborhood.setChecked(false);
					break;
				case R.id.destiny_trip:
					destinyTrip.setChecked(false);
					break;
				case R.id.discount_uninter:
					uninter.setChecked(false);
					break;
				case R.id.discount_fiep:
					fiep.setChecked(false);
					break;
				case R.id.discount_gazeta:
					gazeta.setChecked(false);
					break;
				case R.id.discount_alice:
					alice.setChecked(false);
					break;	
				case R.id.discount_rotary:
					rotary.setChecked(false);
					break;	
				case R.id.discount_volvo:
					volvo.setChecked(false);
					break;	
				default:
					break;
				}
			}
			// This assignment must stay after the switch. The setChecked(false) above re-enters
			// this listener with the old box unchecked and stores 0. This line then overwrites it
			// with the new box's id, or 0 when the box was unchecked.
			lastCheckedId = isChecked ? buttonView.getId() : 0;
		}
	};

	private View.OnClickListener onBackClick = new View.OnClickListener() {
		// The car type is "" when no radio button is checked, since getCheckedRadioButtonId then
		// returns -1 and matches no case in getCarType.
		public void onClick(View view) {
			Intent data = new Intent();
			data.putExtra("cartype", getCarType(carType.getCheckedRadioButtonId()));
			data.putExtra("destiny", getDestiny(lastCheckedId));
			data.putExtra("bring", getBring());
			setResult(RESULT_OK, data);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_option_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		carType = (RadioGroup) findViewById(R.id.car_type);
		destinyNeighborhood = (CheckBox) findViewById(R.id.destiny_neighborhood);	
		destinyArround = (CheckBox) findViewById(R.id.destiny_around);
		destinyAirport = (CheckBox) findViewById(R.id.destiny_airport);	
		destinyTrip = (CheckBox) findViewById(R.id.destiny_trip);
		uninter = (CheckBox) findViewById(R.id.discount_uninter);
		fiep = (CheckBox) findViewById(R.id.discount_fiep);
		gazeta = (CheckBox) findViewById(R.id.discount_gazeta);
		volvo = (CheckBox) findViewById(R.id.discount_volvo);
		alice = (CheckBox) findViewById(R.id.discount_alice);
		rotary = (CheckBox) findViewById(R.id.discount_rotary);
	
		bringBag = (ToggleButton) findViewById(R.id.bring_bag);
		bringAnimal = (ToggleButton) findViewById(R.id.bring_animal);
		bringShop = (ToggleButton) findViewById(R.id.bring_shop);
		
		
		btnBack = (Button) findViewById(R.id.btn_back);
		
		btnBack.setOnClickListener(onBackClick);
		
		// The starting intent must carry all three extras, because the setters call equals and
		// isEmpty on the values directly.
		Bundle bundle = getIntent().getExtras();
		
		setCarType(bundle.getString("cartype"));
		// setDestiny runs before the listener is attached below, so its setChecked calls do not
		// reach mListener; this is why setDestiny sets lastCheckedId itself.
		setDestiny(bundle.getString("destiny"));
		setBring(bundle.getStringArrayList("bring"));
		
		// The radio group and the toggle buttons get no listener; their state is read only when
		// the back button is pressed.
		destinyArround.setOnCheckedChangeListener(mListener);
		destinyAirport.setOnCheckedChangeListener(mListener);
		destinyNeighborhood.setOnCheckedChangeListener(mListener);
		destinyTrip.setOnCheckedChangeListener(mListener);
		
		fiep.setOnCheckedChangeListener(mListener);
		uninter.setOnCheckedChangeListener(mListener);
		gazeta .setOnCheckedChangeListener(mListener);
		volvo.setOnCheckedChangeListener(mListener);
		alice.setOnCheckedChangeListener(mListener);
		rotary.setOnCheckedChangeListener(mListener);
		
	}
	
	/**
	 * Maps the checked radio button id to its code string; any id other than the three buttons
	 * gives "".
	 */
	private String getCarType(int id) {
		String choice = "";
		switch (id) {
			case R.id.car_all:
				choice = "303";
				break;
			case R.id.car_better:
				choice = "301";
				break;
			case R.id.car_big:
				choice = "302";
				break;
			default:
				break;
		}	
		return choice;
	}
	
	/**
	 * Any value other than "303" or "301", including "", checks the car_big button, so one car
	 * type is selected after restore.
	 */
	private void setCarType(String value) {
		if (value.equals("303"))
			carType.check(R.id.car_all);
		else 
			if (value.equals("301"))
				carType.check(R.id.car_better);
			else
				carType.check(R.id.car_big);
	}
	
	/**
	 * Uses the same code for each box as setDestiny, so a value returned here restores the same
	 * box when passed back in.
	 */
	private String getDestiny(int id) {
		String choice = "";
		switch (id) {
			case R.id.destiny_around:
				choice = "501";
				break;
			case R.id.destiny_airport:
				choice = "502";
				break;
			case R.id.destiny_neighborhood:
				choice = "503";
				break;
			case R.id.destiny_trip:
				choice = "504";
				break;
			case R.id.discount_uninter:
				choice = "601";
				break;
			case R.id.discount_fiep:
				choice = "602";
				break;
			case R.id.discount_gazeta:
				choice = "603";
				break;
			case R.id.discount_alice:
				choice = "604";
				break;
			case R.id.discount_rotary:
				choice = "605";
				break;
			case R.id.discount_volvo:
				choice = "606";
				break;
			default:
				break;
		}	
		return choice; 
	}
	
	/**
	 * An empty or unknown value leaves every box unchecked and lastCheckedId at its default 0; a
	 * known value checks exactly one box and records its id.
	 */
	private void setDestiny(String value) {
		if (!value.equals("")) {
			if (value.equals("501")) {
				destinyArround.setChecked(true);
				lastCheckedId = R.id.destiny_around;
			}	
			else 
				if (value.equals("502")) {
					destinyAirport.setChecked(true);
					lastCheckedId = R.id.destiny_airport;
				}					
				else 
					if (value.equals("503")) {
						destinyNeighborhood.setChecked(true);
						lastCheckedId = R.id.destiny_neighborhood;
					}
					else 
						if (value.equals("504")) {
							destinyTrip.setChecked(true);
							lastCheckedId = R.id.destiny_trip;
						}
						else 
							if (value.equals("601")) {
								uninter.setChecked(true);
								lastCheckedId = R.id.discount_uninter;
							}
							else 
								if (value.equals("602")) {
									fiep.setChecked(true);
									lastCheckedId = R.id.discount_fiep;
								}
								else 
									if (value.equals("603")) {
										gazeta.setChecked(true);
										lastCheckedId = R.id.discount_gazeta;
									}	
									else 
										if (value.equals("604")) {
											alice.setChecked(true);
											lastCheckedId = R.id.discount_alice;
										}	
										else 
											if (value.equals("605")) {
												rotary.setChecked(true);
												lastCheckedId = R.id.discount_rotary;
											}	
											else 
												if (value.equals("606")) {
													volvo.setChecked(true);
													lastCheckedId = R.id.discount_volvo;
												}	
		}
	}
	
	/**
	 * Codes are added in bag, animal, shop order, so the list reads 401, 403, 402 when all are on;
	 * setBring matches with contains, so the order does not matter there.
	 */
	private ArrayList<String> getBring(){
		ArrayList<String> bringWithMe = new ArrayList<String>();
		if (bringBag.isChecked())
			bringWithMe.add("401");
		if (bringAnimal.isChecked()) 
			bringWithMe.add("403");
		if (bringShop.isChecked())
			bringWithMe.add("402");
		return bringWithMe;
	}	
	/**
	 * Only turns toggles on; a code missing from the list leaves that toggle as the layout set it.
	 */
	private void setBring(ArrayList<String> values) {
		if (!values.isEmpty()) {
			if (values.contains("401"))
				bringBag.setChecked(true);
			if (values.contains("402")) 
				bringShop.setChecked(true);
			if (values.contains("403"))
				bringAnimal.setChecked(true);
		}
	}

}
