/*
 * Shows one locally stored order as a static map centred on its address, with switchable driver
 * and car panels, a ride-rating flow and a driver block/unblock flow. onCreate only inflates views
 * and wires listeners; the map is requested when the window is attached, and only once onMapReady
 * delivers it does setupMap load the order from the local database, fill the labels, move the
 * camera and open the car panel. Rating sends the driver rating, then the car rating, then writes
 * both into the local row. Blocking confirms in a dialog, calls the server, then stores the result
 * locally. The listeners read the order field, which is set only in getCurrentOrder.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Order;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.Util;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.RateDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.oliveira.mediacache.lazylist.ImageLoader;

public class DetailOrderActivity extends FragmentActivity implements OnMapReadyCallback {
    public static final String TAG = "DetailOrderActivity";

    /**
     * Panel selectors passed to showDetails; they are not view ids.
     */
    private static final int DRIVER = 0;
    private static final int CAR = 1;

    /**
     * Container that holds at most one of the two inflated panels at a time, swapped by
     * showDetails.
     */
    private RelativeLayout wrapperFollowDetail;

    private ToggleButton btnDriver;
    private ToggleButton btnCar;
    private Button btnBack;
    private Button btnRate;
    private TextView labelAddress;
    private TextView labelDaysElapsed;
    private View driverLayout;
    private ImageView driverImage;
    private TextView driverName;
    private RatingBar driverRating;
    private ToggleButton driverBlock;

    private View carLayout;
    private ImageView carImage;
    private TextView carName;
    private TextView carModel;
    private TextView carYear;
    private RatingBar carRating;

    /**
     * Current rating values for the rate dialog. They start at 5, are replaced by the stored rates
     * when the order loads, and by the user's choice once the dialog completes.
     */
    private RateDialog rateDialog = null;
    private float driverRate = 5;
    private float carRate = 5;

    /**
     * Map position of the order's address, set in getCurrentOrder and used by postLoadedOrder to
     * place the camera.
     */
    private LatLng currentPlace = null;
    private Order order = null;

    /**
     * Null until onMapReady runs; setUpMapIfNeeded uses this to avoid requesting the map twice.
     */
    GoogleMap googleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_screen);
        // Keeps the display awake while this screen is showing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        wrapperFollowDetail = (RelativeLayout) findViewById(R.id.wrapper_follow_detail);

        btnDriver = (ToggleButton) findViewById(R.id.btn_follow_driver);
        btnCar = (ToggleButton) findViewById(R.id.btn_follow_car);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnRate = (Button) findViewById(R.id.btn_rate);
        labelAddress = (TextView) findViewById(R.id.label_address);
        labelDaysElapsed = (TextView) findViewById(R.id.label_dayselapsed);

        //Infla el layout del driver
        driverLayout = inflater.inflate(R.layout.follow_driver_detail_simple, null, false);
        // Both panels are inflated with a null parent, so they stay detached until showDetails
        // adds one to the wrapper.
        driverImage = (ImageView) driverLayout.findViewById(R.id.driver_image);
        driverName = (TextView) driverLayout.findViewById(R.id.driver_name);
        driverRating = (RatingBar) driverLayout.findViewById(R.id.driver_rating);
        driverBlock = (ToggleButton) driverLayout.findViewById(R.id.btn_block_driver);

        //Infla el laytout del carro
        carLayout = inflater.inflate(R.layout.follow_car_detail, null, false);
        carImage = (ImageView) carLayout.findViewById(R.id.car_image);
        carName = (TextView) carLayout.findViewById(R.id.car_name);
        carModel = (TextView) carLayout.findViewById(R.id.car_model);
        carYear = (TextView) carLayout.findViewById(R.id.car_year);
        carRating = (RatingBar) carLayout.findViewById(R.id.car_rating);

        //Seta listeners
        btnDriver.setOnCheckedChangeListener(onDriver);
        btnCar.setOnCheckedChangeListener(onCar);
        driverBlock.setOnClickListener(onBlockDriver);
        btnBack.setOnClickListener(onBack);
        btnRate.setOnClickListener(onRate);
    }

    /**
     * Loads the order whose int id arrives in the intent extra "order". The finally blocks run
     * whether or not the query threw, so any failure to get an order or to parse its address ends
     * in finish().
     */
    private void getCurrentOrder() {
        // A fresh image loader is stored in the shared global; showDetails uses it to display
        // driver and car pictures.
        Global.get().cache = new ImageLoader(this, "uptaxi");

        try {
            Cursor c = DatabaseUtil.getMyOrders(this,
                    new BasicNameValuePair("id", Integer.toString(getIntent().getExtras().getInt("order"))),
                    "myorder", null);
            // Only the first matching row is used; an empty cursor leaves order null, and the
            // finally block then closes the screen.
            if (c.moveToFirst()) {
                Order newOrder = new Order(c);
                newOrder.setInserted(c.getString(c.getColumnIndex("inserted")));
                order = newOrder;
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reached after both success and exception, so this is the single place that decides
            // whether the screen can continue.
            if(order != null) {
                Place place = null;
                try {
                    place = new Place(order.getAddress());
                } catch (JSONException e) {
                    // place stays null, so the screen is closed below
                } finally {
                    if(place != null) {
                        // Seeds the rate dialog with the stored ratings; a missing driver or car
                        // keeps the default of 5.
                        if (order.getDriver() != null) {
                            driverRate = order.getDriver().getRate();
                        }

                        if (order.getCar() != null) {
                            carRate = order.getCar().getRate();
                        }

                        final int lat_e6 = (int) (place.getLat() * 1E6);
                        final int lng_e6 = (int) (place.getLng() * 1E6);
                        currentPlace = new LatLng(place.getLat(), place.getLng());

                        // Runs only with both an order and a parsed address, so postLoadedOrder
                        // can rely on order, currentPlace and googleMap being set.
                        postLoadedOrder();
                    } else {
                        finish();
                    }
                }
            } else finish();
        }
    }


    /**
     * Clears the wrapper, attaches the chosen panel, fills it from the order and unchecks the
     * other toggle. Unchecking a toggle that was on fires its listener, which hides the wrapper;
     * the visibility call at the end comes after that and shows it again. If the other toggle was
     * already off, no listener fires.
     */
    private void showDetails(int item) {
        wrapperFollowDetail.removeAllViews();
        switch (item) {
            case DRIVER:
                wrapperFollowDetail.addView(driverLayout);
                if (order.getDriver() != null) {
                    driverName.setText(order.getDriver().getName());
                    driverRating.setRating(order.getDriver().getRate());
                    // The toggle mirrors the block state kept in the local database for this
                    // driver number. setChecked does not trigger the click listener, so no
                    // confirmation dialog opens here.
                    driverBlock.setChecked(DatabaseUtil.isDriverBloked(this, order.getDriver().getNumber()));
                    // A driver without a picture URL gets the bundled placeholder instead of a
                    // cached image.
                    if (order.getDriver().getPicture() != null) {
                        Global.get().cache.display(order.getDriver().getPicture(), driverImage);
                    } else {
                        driverImage.setImageResource(R.drawable.ic_driver_placeholder);
                    }
                }
                btnCar.setChecked(false);
                break;
            case CAR:
                wrapperFollowDetail.addView(carLayout);
                if (order.getCar() != null) {
                    carName.setText(order.getCar().getBrand());
                    carModel.setText(order.getCar().getModel());
                    carYear.setText(order.getCar().getYear());
                    carRating.setRating(order.getCar().getRate());
                    if (order.getCar().getPicture() != null) {
                        Global.get().cache.display(order.getCar().getPicture(), carImage);
                    } else {
                        carImage.setImageResource(R.drawable.ic_car_placeholder);
                    }
                }
                btnDriver.setChecked(false);
                break;
        }
        wrapperFollowDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the rating dialog preset with the current values. On completion the chosen values are
     * kept in the fields and only the driver rating is sent; onDriverRate then sends the car
     * rating, so the two requests always run in that order.
     */
    private void rateRide() {
        rateDialog = new RateDialog(this, new RateDialog.OnRateComplete() {
            @Override
            public void onRate(float cabRate, float carRate) {
                DetailOrderActivity.this.driverRate = cabRate;
                DetailOrderActivity.this.carRate = carRate;

                JSONObject protocol = new JSONObject();
                try {
                    protocol.put("ride_id", order.getRideId());
                    protocol.put("rating", driverRate);
                    new ServiceConsumer(DetailOrderActivity.this, "driverRating", protocol, onDriverRate).consume(true);
                } catch (Exception e) {
                    // A failure while building or starting the request goes to
                    // onDriverRate.onError, whose body is empty, so no car rating is sent and
                    // nothing is stored.
                    onDriverRate.onError(new Exception());
                }
            }
        }, driverRate, carRate);
        rateDialog.show();
    }

    /**
     * Only hides the wrapper; the attached panel stays in it until the next showDetails.
     */
    private void hideDetails() {
        wrapperFollowDetail.setVisibility(View.GONE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The window is attached at this point, so the map fragment from the layout can be looked
        // up and asked for its map.
        setUpMapIfNeeded();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        setupMap();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_view);
            // Asynchronous: onMapReady is called later with the map, and the rest of the screen
            // setup continues from there.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Turns the map into a fixed display with no zoom controls, no location button and no
     * gestures, while still drawing the my-location layer.
     */
    private void setupMap() {
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        // The order is loaded only after the map exists, because postLoadedOrder moves the camera
        // on googleMap.
        getCurrentOrder();

        //Inicia os detalhes com o carro por padrao
        // Not when getCurrentOrder finished the screen: finish() does not end this method.
        if (!isFinishing())
            btnCar.setChecked(true);
    }

    /**
     * Each panel toggle shows its own panel when checked and hides the wrapper when unchecked.
     */
    private CompoundButton.OnCheckedChangeListener onDriver = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                showDetails(DRIVER);
            } else {
                hideDetails();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onCar = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                showDetails(CAR);
            } else {
                hideDetails();
            }
        }
    };

    private View.OnClickListener onBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    private View.OnClickListener onRate = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            rateRide();
        }
    };

    /**
     * By the time onClick runs, the toggle has already flipped, so isChecked is the state the user
     * is asking for: checked means a block request, unchecked an unblock request. Title and
     * description are chosen from that.
     */
    private View.OnClickListener onBlockDriver = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final BaseDialog dialog;
                int title = driverBlock.isChecked() ? R.string.bloked_dialog : R.string.unblock_dialog;
                int description = driverBlock.isChecked() ? R.string.bloked_opt : R.string.bloked_opt_;
                dialog = new BaseDialog(v.getContext(), R.drawable.ic_cab, -1, title, description, R.string.alert_cancel, R.layout.choice_dialog_red_green);
                dialog.setPositive(new BaseDialog.OnPositive() {
                    @Override
                    public void choice() {
                        try {
                            JSONObject protocol = new JSONObject();
                            // The server receives the driver number and the new toggle state as
                            // "active".
                            protocol.put("drivernumber", order.getDriver().getNumber());
                            protocol.put("active", driverBlock.isChecked());
                            dialog.dismiss();

                            new ServiceConsumer(DetailOrderActivity.this, "driverDenied", protocol, onDriverDenied).consume(true);
                        } catch (Exception ex) {
                            onDriverDenied.onError(new Exception());
                        }
                    }
                });
                dialog.setNegative(new BaseDialog.OnNegative() {
                    @Override
                    public void choice() {
                        // Cancelling restores the toggle to the state it had before the click,
                        // since the click had already flipped it.
                        driverBlock.setChecked(!driverBlock.isChecked());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (Exception e) {
                // Any failure while building the dialog is reported through the same error dialog
                // as a failed request.
                onDriverDenied.onError(new Exception());
            }
        }
    };

    //Listener de resposta da requisição bloquear/desbloquear motorista
    private ServiceConsumer.OnServiceResponse onDriverDenied = new ServiceConsumer.OnServiceResponse() {
        // The request counts as successful only when the reply has a "success" key that is true.
        // Then the new state is saved locally under the driver number, which is where showDetails
        // reads it from.
        @Override
        public void onResponse(String response) {
            try {
                JSONObject job = new JSONObject(response);
                if (job.has("success") && job.getBoolean("success")) {
                    DatabaseUtil.blockDriver(DetailOrderActivity.this, order.getDriver().getNumber(), driverBlock.isChecked());

                    int message = driverBlock.isChecked() ? R.string.bloked_success : R.string.unblockd_dialog;
                    final BaseDialog dialog = new BaseDialog(DetailOrderActivity.this, R.drawable.ic_cab, -1, message, R.string.dialog_ok_button);
                    dialog.setPositive(new BaseDialog.OnPositive() {
                        @Override
                        public void choice() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else
                    onError(new Exception());

            } catch (JSONException e) {
                onError(e);
            }
        }

        @Override
        public void onError(Exception e) {
            // The error text depends on the toggle state, that is, on whether a block or an
            // unblock was attempted.
            int label = driverBlock.isChecked() ? R.string.error_to_block : R.string.error_to_unblock;
            final BaseDialog dialog = new BaseDialog(DetailOrderActivity.this, R.drawable.ic_cab, -1, label, R.string.dialog_ok_button);
            dialog.setPositive(new BaseDialog.OnPositive() {
                @Override
                public void choice() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    //Listener de resposta do envio da avaliação do motorista
    private ServiceConsumer.OnServiceResponse onDriverRate = new ServiceConsumer.OnServiceResponse() {

        // The reply body is not inspected. Any reply to the driver rating starts the car rating
        // request with the value saved from the dialog.
        @Override
        public void onResponse(String response) {
            try {
                JSONObject protocol = new JSONObject();
                protocol.put("ride_id", order.getRideId());
                protocol.put("rating", carRate);
                new ServiceConsumer(DetailOrderActivity.this, "carRating", protocol, onCarRate).consume(true);
            } catch (Exception e) {
                onDriverRate.onError(new Exception());
            }
        }

        @Override
        public void onError(Exception e) {
        }
    };

    //Listener de resposta do envio da avaliação do carro
    private ServiceConsumer.OnServiceResponse onCarRate = new ServiceConsumer.OnServiceResponse() {

        // Marks the order completed by ride id, copies the new ratings into the in-memory driver
        // and car, then writes their JSON back into the same row. The reply and any exception are
        // ignored.
        @Override
        public void onResponse(String response) {
            try {
                DatabaseUtil.updateField(DetailOrderActivity.this, "myorder", new BasicNameValuePair("completed", "1"), order.getRideId());
                order.getCar().setRate(carRate);
                order.getDriver().setRate(driverRate);
                // URL-encoding turns the JSON's double quotes into escapes, so the text fits
                // inside the double-quoted literals of the SQL string built below.
                String driver = URLEncoder.encode(order.getDriver().toJSON().toString(), "UTF-8");
                String car = URLEncoder.encode(order.getCar().toJSON().toString(), "UTF-8");
                DatabaseHelper.getInstance(DetailOrderActivity.this).insert("UPDATE myorder SET driver = \"" + driver + "\", car = \"" + car + "\" WHERE ride_id = " + order.getRideId());
            } catch (Exception e) {
            }
        }

        // onResponse never reads its argument, so passing null runs the same local update.
        @Override
        public void onError(Exception e) {
            // the rating is stored locally even when the request fails
            onResponse(null);
        }
    };

    private View.OnTouchListener onTouchMap = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };


    /**
     * Expects the date in the stored string at characters 4 to 13 and the time at 17 to 21,
     * compares the date with today's date in dd/MM/yyyy form, and prefixes a relative day. A
     * difference of 0 gives the "today" text, 1 gives "yesterday", and for example 3 gives "3"
     * followed by the "days ago" text, each followed by the date and time.
     */
    public String buildDate(String inserted) {
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String insertedDate = null;
        String time = null;
        String today = null;
        int difference = 0;
        try {
            today = sdf.format(calendar.getTime());
            insertedDate = inserted.substring(4, 14);
            time = inserted.substring(17, 22);
            // If the string is too short or the dates cannot be compared, the exception is printed
            // and difference stays 0, so the "today" wording is used.
            difference = Util.daysBetweenDates(today, insertedDate);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (difference == 0) {
            return getString(R.string.today) + " - " + insertedDate + " " + time;
        } else if (difference == 1) {
            return getString(R.string.yesterday) + " - " + insertedDate + " " + time;
        } else {
            return difference + " " + getString(R.string.days_ago) + " - " + insertedDate + " " + time;
        }
    }

    /**
     * Fills the date and address labels, then moves the camera. The camera update sits outside the
     * try, so it still runs when the address JSON fails to parse here, because currentPlace was
     * already set by getCurrentOrder.
     */
    private void postLoadedOrder() {

        String dayStreet = "";
        try {
                if (order.getInserted() != null) {
                    dayStreet += buildDate(order.getInserted()) + "\n";
                }
                dayStreet += getString(R.string.this_address);
                labelDaysElapsed.setText(dayStreet);

                String streetNumberNeighboorhood = "";
                // The label is built as street, a space, the number, a comma and the
                // neighbourhood, parsing the address JSON separately for each part.
                streetNumberNeighboorhood += new Place(order.getAddress()).getStreet() + " " +
                        new Place(order.getAddress()).getNumber() + "," +
                        new Place(order.getAddress()).getNeighborhood();
                labelAddress.setText(streetNumberNeighboorhood);
                labelAddress.requestFocus();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Zoom level 17 places the camera close on the order's address; the change is animated
        // rather than applied instantly.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPlace, 17));
    }
}
