/*
 * Fetches the country list from the countryInformation service, turns its JSON into Country
 * objects with their phone masks, and downloads each country's flag image into local storage. The
 * service answer arrives through the caller's callback, and downloadFlags does blocking network
 * and disk reads on the calling thread.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;

import com.zenrozo.ntaxi.models.Country;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryLoader {
  public static void getCountrys(Context context, ServiceConsumer.OnServiceResponse response) {
    JSONObject json = new JSONObject();
    try {
      // The request carries only a fixed filler pair, no country-specific data.
      json.put("none", "none");
      new ServiceConsumer(context, "countryInformation", json, response).consume(false);
    } catch (Exception e) {
      // Errors while building or sending the request go to the same callback instead of being
      // thrown.
      response.onError(e);
    }
  }

  public static ArrayList<Country> parseCountries(JSONObject object) {
    ArrayList<Country> countries = new ArrayList<Country>();
    // Any missing key or wrong type ends parsing and returns the countries built so far, so a
    // partial list is possible.
    try {
      JSONArray rawCountrys = object.getJSONArray("countries");
      int lenght = rawCountrys.length();
      for (int i = 0; i < lenght; i++) {
        JSONObject rawCountry = rawCountrys.getJSONObject(i);
        Country country = new Country();
        country.setCode(Integer.toString(rawCountry.getInt("areaCode")));
        country.setTitle(rawCountry.getString("name"));
        country.setId(rawCountry.getString("isoCode"));
        JSONArray rawMasks = rawCountry.getJSONArray("masks");
        int maks = rawMasks.length();
        ArrayList<String> mask = new ArrayList<String>();
        for (int j = 0; j < maks; j++) {
          JSONObject r = rawMasks.getJSONObject(j);
          // Underscores become '#', so "(__) ____" turns into "(##) ####", length 9.
          String trimmed = r.getString("mask").replace("_", "#").trim();
          mask.add(trimmed);
          // Min and max length are overwritten for every mask, so both end up at the length of the
          // last mask.
          country.setMinLenght(trimmed.length());
          country.setMaxLenght(trimmed.length());
        }
        country.setMasks(mask);
        countries.add(country);
      }
    } catch (Exception e) {
    }
    return countries;
  }

  public static void downloadFlags(ArrayList<Country> countries, Context context) {
    try {
      // Each flag is saved under the country's flag name; an exception thrown in this loop skips
      // every remaining country.
      for (Country c : countries) {
        String flag = c.getFlagName();
        SerializerController.downloadFile(c.getIcon(), flag, context);
      }
    } catch (Exception e) {
    }
  }
}
