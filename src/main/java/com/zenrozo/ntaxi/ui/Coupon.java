/*
 * Shows the signed-in user's valid coupons in a list and lets them add a new coupon code. onCreate
 * builds the list with a header, and onResume either loads data through getData or, if the profile
 * is missing or not activated, asks the user to fill it in. getData makes sure a Parse user
 * exists, logging in or signing up with the profile phone, then queries the valid coupons and
 * fills the adapter. The header button first shows the code input, then sends the code to a cloud
 * function through saveCoupon and reloads the list on success. The shared Global user, the
 * progress dialog and the header button link these steps.
 */
package com.zenrozo.ntaxi.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.CouponAdapter;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.parse.Cupom;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.ParseUtil;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.dd.CircularProgressButton;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Coupon extends AppCompatActivity {

    /**
     * Menu slot handed to MenuFeature on every resume.
     */
    public static final int MENU_POSITION = 9;
    private CouponAdapter mQuickAdapter;
    RecyclerView listCoupon;
    CircularProgressButton button;

    EditText couponCode;
    TextView txtMyCode;

    ConsumingDialog progress = null;
    List<Cupom> cupons = new ArrayList<>();

    TextView couponCodeShare;
    Button shareFriends;

    TextInputLayout input_coupon;

    MenuFeature menu;

    /**
     * Wires the list once and loads no data here, because onResume does the loading each time the
     * screen comes back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.address);

        listCoupon = findViewById(R.id.coupon_list);

        listCoupon.setLayoutManager(new LinearLayoutManager(this));

        // Must run before addHeaderView below, since it is what creates mQuickAdapter.
        initAdapter();
        mQuickAdapter.addHeaderView(getView());
        // The parent is passed only so the empty view gets proper layout params; false keeps it
        // from being attached there.
        View emptyView = getLayoutInflater().inflate(
                R.layout.coupon_empty, (ViewGroup) listCoupon.getParent(), false);
        mQuickAdapter.setEmptyView(emptyView);
        listCoupon.setAdapter(mQuickAdapter);


    }

    /**
     * The profile check runs on every resume, so returning from the profile screen repeats it and
     * loads coupons once the profile is activated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh MenuFeature is built each resume, so the field always points at the current one.
        menu = new MenuFeature(this, MENU_POSITION);
        if(Global.get().profile != null && Global.get().profile.getActivated() > 0) {
            getData();
        }else{
            // Yes dismisses the dialog and opens the profile screen; No closes this activity.
            final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, R.string.screen_title_profile, R.string.need_profile_card, R.string.dialog_yes_button, R.string.dialog_no_button, R.layout.choice_dialog_red_green);
            dialog.setPositive(new BaseDialog.OnPositive() {
                @Override
                public void choice() {
                    dialog.dismiss();
                    menu.showProfileScreen();
                }
            });
            dialog.setNegative(new BaseDialog.OnNegative() {
                @Override
                public void choice() {
                    finish();
                }
            });
            dialog.show();
        }
    }

    private AdapterView.OnItemClickListener onAddressClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

        }
    };

    private void initAdapter() {
        mQuickAdapter = new CouponAdapter(this);
        mQuickAdapter.openLoadAnimation();
        listCoupon.setAdapter(mQuickAdapter);
        mQuickAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the list header holding the add-coupon button and the hidden code input.
     */
    private View getView() {
        View view = getLayoutInflater().inflate(R.layout.coupon_header, null);
        // The view was inflated with no parent, so width and height are set here explicitly.
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        button = (CircularProgressButton) view.findViewById(R.id.btn_addCoupon);
        couponCode = (EditText) view.findViewById(R.id.coupon_text);
        input_coupon = (TextInputLayout) view.findViewById(R.id.input_coupon);
        button.setIndeterminateProgressMode(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First click reveals the input, second click submits the code
                if(input_coupon.getVisibility() == View.GONE) {
                    input_coupon.setVisibility(View.VISIBLE);
                    couponCode.setText("");
                }
                else{
                    // The text is read before the input is hidden again, so the next click reveals
                    // an emptied field.
                    new saveCoupon().execute(couponCode.getText().toString());
                    input_coupon.setVisibility(View.GONE);
                }
            }
        });
        button.requestFocus();

        return view;
    }

    private View getFooterView(){
        View view = getLayoutInflater().inflate(R.layout.coupon_footer,null);
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView txtMyCode = (TextView) view.findViewById(R.id.txtMyCode);

        if(Global.get().parseUser != null)
            txtMyCode.setText(Global.get().parseUser.getObjectId());
        else
            view.setVisibility(View.GONE);
        return view;
    }

    View.OnTouchListener focus = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            button.setVisibility(View.VISIBLE);
            return false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void sugestionClick(int pos) {

    }

    /**
     * Runs on a background thread and returns the valid coupons for the current Parse user, or an
     * empty list when there is no user or the query fails.
     */
    private void getData(){
        new AsyncTask<Void, Void, List<Cupom>>(){
            @Override
            protected List<Cupom> doInBackground(Void... voids) {
                List<Cupom> cupons = new ArrayList<>();
                // Only logs in when no user is cached, using the profile phone as both the
                // username and the password.
                if(Global.get().parseUser == null) {
                    try {
                        Global.get().parseUser = ParseUser.logIn(Global.get().profile.getPhone(), Global.get().profile.getPhone());
                    } catch (ParseException e) {
                        // Unknown user: register it and go on as that user
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            try {
                                ParseUtil.getInstance().signUp();
                                Global.get().parseUser = ParseUser.getCurrentUser();
                            } catch (ParseException e1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastCustom.makeText(Coupon.this, R.string.coupon_error);
                                    }
                                });
                                finish();
                            }
                        }
                        // This runs for every login failure, including when the sign-up afterwards
                        // succeeds.
                        e.printStackTrace();
                    }
                }
                // If login and sign-up both failed, the user is still null and the empty list is
                // returned.
                if(Global.get().parseUser != null) {
                    try {
                        cupons = Cupom.valid(Global.get().parseUser).find();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return cupons;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Dismisses any dialog still open from an earlier call, so repeated loads such as
                // the one after adding a coupon don't stack dialogs.
                if(progress != null && progress.isShowing())
                    progress.dismiss();
                progress = new ConsumingDialog(Coupon.this, -1);
                progress.show();
            }

            @Override
            protected void onPostExecute(List<Cupom> cupoms) {
                super.onPostExecute(cupoms);
                // An empty result leaves the adapter's current data in place, so coupons already
                // shown stay visible instead of being cleared.
                if(!cupoms.isEmpty()){
                    mQuickAdapter.setNewData(cupoms);
                }
                progress.dismiss();
            }
        }.execute();

    }

    private void showErrorDialog(){
        final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, -1, R.string.error_list_address, R.string.dialog_ok_button);
        dialog.show();
    }

    /**
     * Sends one coupon code to the cloud function and reports success as a Boolean, with the
     * header button spinning while the call runs.
     */
    class saveCoupon extends AsyncTask<String, Void, Boolean>{
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the network call, putting the button into its
            // indeterminate spinner.
            button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Map<String, String> params = new HashMap<>();
            // The code goes under the key "codigo", the only parameter sent.
            params.put("codigo", strings[0]);
            try {
                // The return value is ignored: success means only that no ParseException was
                // thrown.
                ParseCloud.callFunction("adicionarCupom", params);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean sucess) {
            if(sucess){
                // Reloads the whole list so a newly accepted coupon appears; getData shows its own
                // progress dialog.
                getData();
            }else{
                ToastCustom.makeText(Coupon.this, R.string.coupon_error);
            }
            // Resets the button to idle whether or not the call succeeded.
            button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
        }
    }
}
