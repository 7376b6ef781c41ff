/*
 * afterTextChanged rebuilds the whole text from its digits on every change, so typed separators
 * are discarded and only the mask's own characters appear. masks must hold at least one mask, or
 * get(size - 1) throws; digits beyond the chosen mask's '#' count are dropped, and a field with no
 * digits becomes empty.
 */
package com.zenrozo.ntaxi.util.mask;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.List;

/**
 * Formats a phone field with the country's masks ('#' is a digit): it takes the first mask
 * (in list order) with room for the digits typed, or the last one, and writes the digits into it
 * up to the last digit, so that deleting always removes a digit.
 */
public class NewMaskedWatcher implements TextWatcher {

  private final List<String> masks;
  private boolean updating = false;

  public NewMaskedWatcher(List<String> masks) {
    this.masks = masks;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    if (updating)
      return;
    // Example with "(##) ####-####" then "(##) #####-####": 9 digits fit the first, giving "(11)
    // 9876-543", while 11 digits skip to the second.
    String digits = s.toString().replaceAll("\\D", "");
    String mask = masks.get(masks.size() - 1);
    for (String current : masks) {
      if (current.replaceAll("[^#]", "").length() >= digits.length()) {
        mask = current;
        break;
      }
    }
    StringBuilder result = new StringBuilder();
    int d = 0;
    for (int i = 0; i < mask.length() && d < digits.length(); i++) {
      char c = mask.charAt(i);
      result.append(c == '#' ? digits.charAt(d++) : c);
    }
    if (!result.toString().equals(s.toString())) {
      // replace fires afterTextChanged again, which updating turns back; the equality check above
      // skips rewriting text already formatted.
      updating = true;
      s.replace(0, s.length(), result);
      updating = false;
    }
  }
}
