/*
 * Lets the user send a text message about a ride to the "messageSend" service, either by typing it
 * or by picking one of the preloaded messages in Global. Tapping a list item copies its title into
 * the text field. The send button posts ride_id, the text and message_id "0". Success and error
 * both show a toast and close the screen.
 */
package com.zenrozo.ntaxi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.SimpleAdapter;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Message;
import com.zenrozo.ntaxi.util.ServiceConsumer;

import org.json.JSONObject;

public class MessageActivity extends AbstractController {
    private String rideId;
    private EditText edtMessage;
    private LinearLayout layoutBtnSend;
    private ListView listMessages;

    /**
     * A failed cast of the tapped item is only logged, and the field keeps its text.
     */
    private AdapterView.OnItemClickListener msgItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Message msg = (Message) listMessages.getItemAtPosition(position);
                edtMessage.setText(msg.getTitle());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String messageText = edtMessage.getText().toString();
            // Nothing is sent without a rideId from the extras or when the text is blank or only
            // whitespace.
            if (rideId != null && messageText != null && !messageText.trim().equals(""))
                sendMessage(messageText);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_screen);

        edtMessage = (EditText) findViewById(R.id.edt_message);
        layoutBtnSend = (LinearLayout) findViewById(R.id.layout_btn_send);
        layoutBtnSend.setOnClickListener(sendClickListener);

        listMessages = (ListView) findViewById(R.id.list_messages);
        SimpleAdapter adapterRequest = new SimpleAdapter(this, R.layout.simple_item, Global.get().preloadMessage, -1);
        listMessages.setAdapter(adapterRequest);
        listMessages.setOnItemClickListener(msgItemClickListener);

        getExtras();
    }

    /**
     * Without extras rideId stays null, so sending is disabled for this screen.
     */
    private void getExtras() {
        if (getIntent().getExtras() != null)
            rideId = getIntent().getExtras().getString("rideId");
    }

    /**
     * An exception while building the JSON is only logged, and the screen stays open with nothing
     * sent.
     */
    private void sendMessage(String pmessage) {
        try {
            JSONObject protocol = new JSONObject();
            protocol.put("ride_id", rideId);
            protocol.put("message", pmessage);
            protocol.put("message_id", "0");
            new ServiceConsumer(this, "messageSend", protocol, onMessageResponse).consume(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both outcomes close the screen, so each visit makes exactly one send attempt.
     */
    private ServiceConsumer.OnServiceResponse onMessageResponse = new ServiceConsumer.OnServiceResponse() {
        @Override
        public void onResponse(String response) {
            Toast.makeText(MessageActivity.this, getString(R.string.sent_message), Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(MessageActivity.this, R.string.message_send_error, Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }
}
