/*
 * Orders countries alphabetically by title, ignoring case, for sorting country lists.
 */
package com.zenrozo.ntaxi.util;

import com.zenrozo.ntaxi.models.Country;

import java.util.Comparator;

public class CountryComparator implements Comparator<Country> {
  @Override
  public int compare(Country lhs, Country rhs) {
    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
  }
}
