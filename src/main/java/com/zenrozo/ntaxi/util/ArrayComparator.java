/*
 * Compares by length alone: "##-##" against "(##) #####" gives 5 - 10 = -5, and masks of equal
 * length compare as 0.
 */
package com.zenrozo.ntaxi.util;

import java.util.Comparator;

/**
 * Orders a country's phone masks from the shortest to the longest, so that NewMaskedWatcher
 * takes the first one the typed digits fit in.
 */
public class ArrayComparator implements Comparator<String> {
  @Override
  public int compare(String lhs, String rhs) {
    return lhs.length() - rhs.length();
  }
}
