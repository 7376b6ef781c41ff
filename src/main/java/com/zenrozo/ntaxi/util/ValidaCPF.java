/*
 * Accepts bare digits only, so dots or a dash make the answer false; both check digits come from
 * the same weighted-sum routine.
 */
package com.zenrozo.ntaxi.util;

/**
 * Checks a Brazilian CPF: 11 digits, not all the same, whose last two are the check digits of
 * the first nine.
 */
public class ValidaCPF {
  public static boolean isCPF(String cpf) {
    // Strings of one repeated digit are rejected here because the arithmetic alone would pass
    // them: all zeros give a sum of 0 and so a check digit of 0.
    if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}"))
      return false;
    return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
  }

  /**
   * The check digit of the first length digits, weighted length + 1 down to 2.
   */
  private static int checkDigit(String cpf, int length) {
    int sum = 0;
    for (int i = 0; i < length; i++)
      sum += (cpf.charAt(i) - '0') * (length + 1 - i);
    // Example: a weighted sum of 162 gives 1620 % 11 = 3, so the digit is 3; a rest of 10 becomes
    // digit 0.
    int rest = (sum * 10) % 11;
    return rest == 10 ? 0 : rest;
  }
}
