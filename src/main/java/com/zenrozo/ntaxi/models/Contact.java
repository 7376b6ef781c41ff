/*
 * Holds a name, e-mail and phone given at construction and turns the first two into the JSON of an
 * invitation.
 */
package com.zenrozo.ntaxi.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend to invite by e-mail.
 */
public class Contact {

    private String name, email, phone;

    public Contact(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    /**
     * The friend as the inviteMailFriend call sends it.
     */
    public JSONObject toFriendMail() throws JSONException {
        // The phone is not sent; only name and email go into the object.
        JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("email", email);
        return result;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
