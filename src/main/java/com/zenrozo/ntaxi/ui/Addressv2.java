/*
 * Lets the user choose a pickup address in two ways: by typing street, number, neighbourhood and
 * city into a header form and geocoding it, or by tapping a nearby place from a list loaded around
 * the coordinates already in Global. On every start, loadData fetches the nearby places in the
 * background and fills the QuickAdapter. A typed search runs SerachTask through the Geocoder;
 * several results open a suggestion dialog and a single result is taken at once. Either path
 * writes the chosen place into Global.get().place, returns RESULT_OK with "lat"/"lng" extras and
 * finishes. The tasks and click handlers share the places, addresses, current and isSearching
 * fields.
 */
package com.zenrozo.ntaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.AddressAdapter;
import com.zenrozo.ntaxi.adapters.QuickAdapter;
import com.zenrozo.ntaxi.adapters.QuickAdapterAddress;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.util.DialogUtil;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.zenrozo.ntaxi.util.places.GooglePlacesConsumer;
import com.dd.CircularProgressButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Addressv2 extends AppCompatActivity implements GooglePlacesConsumer.CommunicationOutListener{


    /**
     * Filled by loadData's background task and null when that fetch fails; list click positions
     * are used directly as indexes into it.
     */
    ArrayList<Place> places;
    RecyclerView placeList, listSugestion;
    private QuickAdapter mQuickAdapter;
    EditText street, number, neighbourhood, city;
    CircularProgressButton button;
    AddressAdapter addressAdapter;
    LinearLayout llSugestion;
    Geocoder geocoder;
    /**
     * Set in SerachTask.onPreExecute and cleared in onPostExecute, both on the UI thread, so a
     * second tap on the button during a geocode is ignored.
     */
    boolean isSearching = false;
    /**
     * The tapped list place, read by GeocodeTask both on its background thread and in
     * onPostExecute.
     */
    Place current;
    /**
     * Holds the last Geocoder result; sugestionClick indexes this field rather than a parameter,
     * so it must hold the list the suggestion dialog shows.
     */
    List<Address> addresses = null;
    ConsumingDialog progress  = null;

    /**
     * Touching any text box reveals the search button; returning false leaves the touch to the
     * EditText, so it still gains focus and places the cursor.
     */
    View.OnTouchListener focus = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            button.setVisibility(View.VISIBLE);
            return false;
        }
    };

    private AdapterView.OnItemClickListener onAddressClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            current = places.get(pos);
            new GeocodeTask().execute();
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getView, reached through the next steps, assigns button and the four EditTexts, so
        // nothing that touches them may run before it.
        setContentView(R.layout.address_screenv2);

        //Configura ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.address);

        placeList = (RecyclerView) findViewById(R.id.places_list);
        // Results are requested in the device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault());
        placeList.setLayoutManager(new LinearLayoutManager(this));
        initAdapter();
        // The search form is a header of the list, so it scrolls together with the nearby places.
        mQuickAdapter.addHeaderView(getView());
        placeList.setAdapter(mQuickAdapter);

    }

    private void initAdapter() {
        mQuickAdapter = new QuickAdapter(this);
        mQuickAdapter.openLoadAnimation();
        placeList.setAdapter(mQuickAdapter);

        // Takes the tapped place as current and resolves its details with GeocodeTask, which then
        // ends the screen.
        mQuickAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                current = places.get(position);
                new GeocodeTask().execute();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Inflates the search form, keeps references to its views in fields and prefills it from
     * Global.get().place, which must be non-null here.
     */
    private View getView() {

        View view = getLayoutInflater().inflate(R.layout.header_address, null);
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button = (CircularProgressButton) view.findViewById(R.id.btn_search);

        street = (EditText) view.findViewById(R.id.street);
        number = (EditText) view.findViewById(R.id.number);
        neighbourhood = (EditText) view.findViewById(R.id.neighbourhood);
        city = (EditText) view.findViewById(R.id.city);
        button.setIndeterminateProgressMode(true);

        //Deixa o botao de pesquisar visivel quando trocar o foco de uma caixa de texto
        street.setOnTouchListener(focus);
        number.setOnTouchListener(focus);
        neighbourhood.setOnTouchListener(focus);
        city.setOnTouchListener(focus);

        street.setText(Global.get().place.getStreet());
        // Concatenating with an empty string turns the number into text, so a stored 0 shows as
        // "0".
        number.setText(Global.get().place.getNumber()+"");
        neighbourhood.setText(Global.get().place.getNeighborhood());
        city.setText(Global.get().place.getCity());

        //Click button
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isSearching) {
                    // Joins the four fields with single spaces, so street "Main St", number "12",
                    // empty neighbourhood and city "Springfield" give "Main St 12  Springfield".
                    String search = street.getText() + " " + number.getText() + " " + neighbourhood.getText() + " " + city.getText();
                    new SerachTask().execute(search);
                }
            }
        });

        //Coloca o foco no botao de pesquisa, tirando das caixas de texto
        button.requestFocus();
        return view;
    }


    class SerachTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
            button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
            isSearching = true;
        }

        @Override
        protected List<Address> doInBackground(String... strings) {

            // With no query the result is null, which onPostExecute reports as an invalid address.
            if (strings.length <= 0) {
                return null;
            }

            try {
                // Asks for at most 10 matches and also stores them in the addresses field for
                // sugestionClick.
                addresses = geocoder.getFromLocationName(strings[0], 10);
            } catch (IOException e) {
                e.printStackTrace();
                addresses = null;
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            isSearching = false;

            // More than one match opens the chooser, exactly one is taken as index 0, and null or
            // an empty list shows the invalid-address toast.
            if (addresses != null && addresses.size() > 1) {
                AppCompatDialog dialog = createDialogSugestion(addresses);
                dialog.show();
            } else if (addresses != null && addresses.size() == 1) {
                sugestionClick(0);
            } else {
                Toast.makeText(Addressv2.this, getString(R.string.invalid_address), Toast.LENGTH_LONG ).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen fetches the nearby list again behind a
        // new progress dialog.
        loadData();
    }

    /**
     * Converts the Address at pos into a Place, marks it valid, replaces the global place with it
     * and closes the screen with RESULT_OK carrying its coordinates.
     */
    private void sugestionClick(int pos) {

        Address address = addresses.get(pos);
        Place place = new Place();
        place.setStreet(address.getThoroughfare());

        // City and neighbourhood are only set when the geocoder returned them.
        if (address.getLocality() != null) {
            place.setCity(address.getLocality());
        }

        try {
            // The house number must be plain digits: "120" gives 120, while "120A" or a null
            // sub-thoroughfare throws and falls back to 0.
            place.setNumber(Integer.parseInt(address.getSubThoroughfare()));
        } catch (Exception e) {
            place.setNumber(0);
        }

        if (address.getSubLocality() != null) {
            place.setNeighborhood(address.getSubLocality());
        }

        place.setValid(true);

        Global.get().place = place;
        // Coordinates are set after the new Place becomes global, so they land on that object.
        Global.get().place.setLat(address.getLatitude());
        Global.get().place.setLng(address.getLongitude());

        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("lat", address.getLatitude());
        it.putExtra("lng", address.getLongitude());
        setResult(Activity.RESULT_OK, it);
        finish();
    }


    private void setData(){
        mQuickAdapter.setNewData(places);
    }

    @Override
    public void onCommunicationOut() {
        // Told from loadData's doInBackground, so the dialog is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.getShutDownNetWork(Addressv2.this).show();
            }
        });
    }

    /**
     * Shows a progress dialog on the UI thread, then asks GooglePlacesConsumer for places around
     * the global place's latitude and longitude in the background. Registering this activity as
     * listener lets a network failure raise the dialog in onCommunicationOut.
     */
    private void loadData() {
        progress = new ConsumingDialog(this, -1 );
        progress.show();

        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                GooglePlacesConsumer placesConsumer = new GooglePlacesConsumer();
                placesConsumer.setGooglePlaceCommunicationOutListener(Addressv2.this);
                places = placesConsumer.getPlaceList(Global.get().place.getLat(), Global.get().place.getLng());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progress.dismiss();
                // A null list leaves the adapter untouched and shows the error dialog instead.
                if (places != null) {
                    setData();
                } else {
                    showErrorDialog();
                }

                super.onPostExecute(aVoid);
            }
        }.execute("");
    }


    private void showErrorDialog() {
        BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh,
                -1,
                R.string.error_list_address, R.string.dialog_ok_button);
        dialog.show();
    }


    /**
     * Builds the chooser for several geocoder matches; a tap passes its position to
     * sugestionClick, which reads from the addresses field, the same list SerachTask passed in as
     * data.
     */
    private AppCompatDialog createDialogSugestion(List<Address> data){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View v = getLayoutInflater().inflate(R.layout.address_sugestion, null);
        builder.setView(v);

        RecyclerView sugestionList = (RecyclerView) v.findViewById(R.id.sugestion_list);
        sugestionList.setLayoutManager(new LinearLayoutManager(this));

        final QuickAdapterAddress sugestionAdapter = new QuickAdapterAddress(this, data);
        sugestionAdapter.openLoadAnimation();
        sugestionList.setAdapter(sugestionAdapter);

        sugestionAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                sugestionClick(position);
            }
        });

        placeList.setAdapter(mQuickAdapter);
        builder.setTitle(getString(R.string.suggestion));
        return builder.create();
    }

 /**
  * Resolves the tapped place's details by id under a progress dialog and ends the screen with its
  * result.
  */
 class GeocodeTask extends AsyncTask<Void, Void, String> {

          private ConsumingDialog consumeDialog;

          @Override
          protected void onPreExecute() {
              consumeDialog = new ConsumingDialog(Addressv2.this, -1 );
              consumeDialog.show();
       }

        @Override
        protected String doInBackground(Void... params) {

            // The global place is replaced on the background thread, and its coordinates are
            // copied from the list item, not from the detail lookup.
            Global.get().place = GooglePlacesConsumer.getSinglePlace(current.getId());
            Global.get().place.setLat(current.getLat());
            Global.get().place.setLng(current.getLng());

            // An invalid place comes back as null, which onPostExecute treats as a cancel.
            if ( !Global.get().place.isValid() ) {
                return null;
            }

            return Global.get().place.getStreet();
        }


        @Override
        protected void onPostExecute(String streets) {
            consumeDialog.dismiss();
            // A valid place whose street is null also ends as RESULT_CANCELED; on success the
            // "observations" extra is the observation_place text, a space and the place's
            // neighbourhood.
            if (streets != null) {
                Intent it = new Intent(Addressv2.this, MainActivity.class);
                it.putExtra("observations", getResources().getString(R.string.observation_place) + " " + current.getNeighborhood());
                it.putExtra("lat", current.getLat());
                it.putExtra("lng", current.getLng());
                setResult( Activity.RESULT_OK, it );
            }
            else {
                setResult( Activity.RESULT_CANCELED );
            }
            // Finishes in both outcomes, so a failed lookup also closes the screen.
            finish();
        }
    }
}
