/*
 * Collects card details and a CPF, makes sure a Parse user exists that holds the CPF, tokenises
 * the card with the Stripe Android SDK and attaches it to a Stripe customer. A button tap checks
 * the CPF and shows progress, then addParseUser reaches addCard by one of three routes: an
 * existing user, a login with the phone number, or a sign-up. addCard creates a token, adds a
 * "Cartao" object to the user's "cartoes" list, and then either adds the card to the customer in
 * "customer_id" or creates a new customer through CustomerCreate. Every path that ends the flow
 * dismisses the shared progress dialog; success toasts and finishes the screen.
 */
package com.zenrozo.ntaxi.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.Util;
import com.zenrozo.ntaxi.util.ValidaCPF;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Customer;

import java.util.HashMap;
import java.util.Map;

public class CardAdd extends AppCompatActivity {
    EditText cardName, cardMM, cardYY, cardCVV, cardCPF, cardNumber;
    Button btnAdd;
    Stripe stripe;
    ParseUser parseUser;
    /**
     * Set in addCard before the token request and read by addParseCard inside its success
     * callback.
     */
    String cardBrand;
    ImageView imgCard;
    /**
     * Only one progress dialog exists at a time, because showDialog dismisses the previous one
     * first.
     */
    ConsumingDialog progress  = null;

    View.OnClickListener add = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // The CPF is checked locally before any network call; an invalid one only shows a toast.
        if( ValidaCPF.isCPF(cardCPF.getText().toString())) {
            showDialog();
            addParseUser();
        }else {
            ToastCustom.makeText(CardAdd.this, R.string.cpf_error);
        }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.card_add_title);


        cardName = (EditText) findViewById(R.id.card_name);
        cardMM = (EditText) findViewById(R.id.card_valid_MM);
        cardYY = (EditText) findViewById(R.id.card_valid_YY);
        cardCVV = (EditText) findViewById(R.id.card_cvv);
        cardCPF = (EditText) findViewById(R.id.card_cpf);
        cardNumber = (EditText) findViewById(R.id.card_number);
        imgCard = (ImageView) findViewById(R.id.imgCard);

        btnAdd = (Button) findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(add);

        // Sets up two Stripe clients from string resources: the Android client that creates tokens
        // and the Java library used for customer calls. If construction throws, stripe stays null
        // and addCard's createToken call fails into its catch, which shows card_error.
        try {
            stripe = new Stripe(getString(R.string.stripeAPI));
            com.stripe.Stripe.apiKey = getString(R.string.stripeAPI_secret);
            com.stripe.Stripe.overrideApiBase(getString(R.string.stripe_url));

        }
        catch (AuthenticationException e) {

            e.printStackTrace();
        }
        // May be null; addParseUser then logs in or signs up before any card work.
        parseUser = Global.get().parseUser;

        setCpf();

        //Verifica o tipo de cartao.
        cardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    Card card = new Card.Builder(cardNumber.getText().toString(), 12, 20, cardCVV.getText().toString())
                            .name(cardName.getText().toString())
                            .build();

                    if (!card.validateNumber()) {
                        imgCard.setImageResource(Util.getCardDrawable("UNKNOW"));
                    } else {
                        imgCard.setImageResource(Util.getCardDrawable(card.getType()));
                    }

                }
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


    //faz o set do cpf caso o usuario ja tenha um cpf no banco.
    public void setCpf(){
        // A CPF already stored on the user is shown and locked, so the value sent with the card is
        // always the stored one.
        if (parseUser != null && parseUser.get("cpf") != null)  {
            cardCPF.setText(parseUser.getString("cpf"));
            cardCPF.setEnabled(false);
        }
    }



    /**
     * Makes sure parseUser is set and has a CPF, then calls addCard; each failure shows
     * card_error.
     */
    public void addParseUser(){

        if ( parseUser != null ) {
            // The CPF is only written when missing; if that save fails the screen closes instead
            // of only dismissing the dialog.
            if (parseUser.get("cpf") == null) {
                parseUser.put("cpf", cardCPF.getText().toString());
                parseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            addCard();
                        } else {
                            ToastCustom.makeText(CardAdd.this, R.string.card_error);
                            finish();
                        }
                    }
                });

            } else {
                addCard();
            }

        }
        else{
            // The phone number serves as both username and password, and the global profile is
            // read here before any null check, so it must be set.
            ParseUser.logInInBackground(Global.get().profile.getPhone(), Global.get().profile.getPhone(), new LogInCallback() {
                @Override
                public void done(ParseUser u, ParseException e) {

                    if (u != null) {
                        parseUser = u;
                        Global.get().parseUser = parseUser;

                        addCard();

                    } else {
                        // A failed login is followed by a sign-up with the same credentials and
                        // the entered CPF.
                        final ParseUser user = new ParseUser();
                        user.setUsername(Global.get().profile.getPhone());
                        user.setPassword(Global.get().profile.getPhone());

                        if (Global.get().profile != null) {
                            if (Global.get().profile.getEmail() != null)
                                user.setEmail(Global.get().profile.getEmail());
                            user.put("telefone", Global.get().profile.getPhone());
                            user.put("nome", Global.get().profile.getName());
                        }

                        user.put("cpf", cardCPF.getText().toString());
                        user.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    parseUser = user;
                                    Global.get().parseUser = parseUser;
                                    addCard();
                                } else {
                                    ToastCustom.makeText(CardAdd.this, R.string.card_error);
                                    dismissDialog();
                                }
                            }
                        });
                    }
                }
            });

        }


    }

    public void showDialog(){
        dismissDialog();
        progress = new ConsumingDialog(this, -1 );
        progress.show();
    }


    public void dismissDialog(){
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    /**
     * Builds the real card from the form and asks Stripe for a token; parsing or build errors land
     * in the catch, which dismisses the dialog and shows card_error.
     */
    public void addCard(){
        try {
            int mm = Integer.parseInt(cardMM.getText().toString());
            // A two-digit year is moved into the 2000s, so "27" becomes 2027; a non-numeric entry
            // throws NumberFormatException.
            int yy = Integer.parseInt(cardYY.getText().toString()) + 2000;

            Card card = new Card.Builder(cardNumber.getText().toString(), mm, yy, cardCVV.getText().toString())
                    .name(cardName.getText().toString())
                    .build();

            // Only the number and CVC are checked here; the expiry isn't.
            if(card.validateNumber() && card.validateCVC()) {
                cardBrand = card.getType();
                stripe.createToken(
                        card,
                        new TokenCallback() {

                            @Override
                            public void onSuccess(Token token) {

                                ParseObject card = addParseCard(token);
                                final String customer_id = parseUser.getString("customer_id");
                                final String tokenId = token.getId();
                                // The card is only added to the local user here; it is persisted
                                // by parseUser.save() in either customer branch.
                                parseUser.add("cartoes",card);


                                // With a stored customer id, the token is attached as a new card
                                // on a background thread, and success requires the retrieve, the
                                // card creation and the user save to all finish.
                                if (customer_id != null && customer_id.length() > 0) {
                                    new AsyncTask<Void, Void, Void>() {

                                        private boolean success = false;

                                        @Override
                                        protected Void doInBackground(Void... params) {

                                            try {
                                                Customer c = Customer.retrieve(customer_id);
                                                c.createCard(tokenId);
                                                parseUser.save();
                                                success = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            dismissDialog();
                                            if (success) {

                                                ToastCustom.makeText(CardAdd.this, R.string.card_success);
                                                finish();

                                            } else {

                                                ToastCustom.makeText(CardAdd.this, R.string.card_error);
                                            }

                                        }
                                    }.execute();
                                } else {
                                    // A new customer gets the cardholder name as description and
                                    // the token as source; email is added only when longer than
                                    // one character.
                                    Map<String, Object> customerParams = new HashMap<String, Object>();
                                    customerParams.put("description", token.getCard().getName());
                                    customerParams.put("source", token.getId());
                                    if (Global.get().profile.getEmail() != null && Global.get().profile.getEmail().length() > 1)
                                        customerParams.put("email", Global.get().profile.getEmail());

                                    createCustomer(customerParams);
                                }

                            }

                            @Override
                            public void onError(Exception error) {

                                ToastCustom.makeText(CardAdd.this, R.string.card_error);
                                dismissDialog();

                            }
                        });
            }
            else{
                ToastCustom.makeText(this, R.string.card_error_number);
                dismissDialog();
            }

        }catch (Exception e){
            e.printStackTrace();
            dismissDialog();
            ToastCustom.makeText(this, R.string.card_error);
        }

    }

    /**
     * Only the token id, the last four digits and the brand are stored on the Parse side.
     */
    public ParseObject addParseCard(Token t) {
        ParseObject card = new ParseObject("Cartao");
        card.put("token", t.getId());
        card.put("ultimos4", t.getCard().getLast4());
        card.put("bandeira", cardBrand);
        return card;
    }

    public void createCustomer(Map<String, Object> customerParams){
        new CustomerCreate().execute(customerParams);
    }




    /**
     * Creates the Stripe customer, stores its id in "customer_id" and saves the user, which also
     * persists the new "cartoes" entry.
     */
    class CustomerCreate extends AsyncTask<Map<String, Object>, Void, Customer> {

        Customer c;

        @Override
        protected Customer doInBackground(Map<String, Object>... params) {

            try {
                // If this call throws, c stays null, since each execute uses a new task, and
                // onPostExecute reports an error.
                c = Customer.create(params[0]);
                parseUser.put("customer_id",c.getId());
                parseUser.save();

            } catch (AuthenticationException e) {
                e.printStackTrace();
            } catch (InvalidRequestException e) {
                e.printStackTrace();
            } catch (APIConnectionException e) {
                e.printStackTrace();
            } catch (CardException e) {
                e.printStackTrace();
            } catch (APIException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
                // A failed user save returns null even though the Stripe customer was already
                // created.
                return null;
            }
            return c;
        }

        @Override
        protected void onPostExecute(Customer customer) {
            super.onPostExecute(customer);
            dismissDialog();
            // A non-null customer means success: toast and close; otherwise the screen stays open
            // with an error toast.
            if (customer != null) {
                ToastCustom.makeText(CardAdd.this, R.string.card_success);
                finish();
            }
            else {
                ToastCustom.makeText(CardAdd.this, R.string.card_error);
            }

        }
    }
}
