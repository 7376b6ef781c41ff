/*
 * Requests the message list for a country's ISO code from the messageInformation service and turns
 * the JSON answer into Message objects sorted by their code.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;

import com.zenrozo.ntaxi.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageLoader {
  public static void consume(Context context, String isoCode, final ServiceConsumer.OnServiceResponse response) {
    try {

      JSONObject json = new JSONObject();
      json.put("isocode", isoCode);

      // The answer, or any failure while building the request, goes back through the caller's
      // callback.
      new ServiceConsumer(context, "messageInformation", json, response).consume(false);
    } catch (Exception e) {
      response.onError(e);
    }
  }

  public static ArrayList<Message> parseMessages(JSONObject object) {
    ArrayList<Message> messages = new ArrayList<Message>();
    try {
      // A missing or malformed messages array ends in an empty list, never an exception.
      JSONArray rawMessages = object.getJSONArray("messages");

      int lenght = rawMessages.length();
      for (int i = 0; i < lenght; i++) {
        // Each entry is parsed on its own, so one bad entry is logged and skipped while the rest
        // are kept.
        try {
          JSONObject rawMessage = rawMessages.getJSONObject(i);
          Message message = new Message();
          message.setId(rawMessage.getString("messageCode"));
          message.setTitle(rawMessage.getString("message"));
          messages.add(message);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }

      // Codes are compared as text, so "10" sorts before "9".
      Collections.sort(messages, new MessageComparator());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return messages;
  }

  /**
   * Case-sensitive lexicographic order on the message code.
   */
  public static class MessageComparator implements Comparator<Message> {
    @Override
    public int compare(Message lhs, Message rhs) {
      return lhs.getId().compareTo(rhs.getId());
    }
  }
}
