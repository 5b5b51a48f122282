package com.tortenex.util;

/**
 * Handles illegal characters for user names and passwords.
 * 
 */
public final class UserPasswordChecker {

  private static IllegalCharacterCheck s_ict
      = new IllegalCharacterCheck();

  private final static String[] NOT_ALLOWED = new String[] { "guest", "system" };

  private UserPasswordChecker() {
    // Do not instantiate, use methods directly. 
  }

  /**
   * Use this method to check user names only. Returns a text describing what happened.
   * Returns "ok" if a valid user name.
   * 
   * @param userName Name to test
   * @return Text describing what happened
   */
  public static String checkUsername(final String userName) {
    // The result is a message, not a flag; callers must compare it against exactly "ok".
    String result = "ok";

    // Emptiness is judged on the trimmed name, but the later checks see the untrimmed value, so
    // surrounding spaces count toward the 255 limit.
    if ((userName == null) || (userName.trim().length() == 0)) {
      result = "Names cannot be empty or null.";
    } else if (userName.length() > 255) {
      result = "Names cannot contain more than 255 characters.";
    } else if (!s_ict.stringOK(userName, true)) {
      result = "Valid characters for user and group names are: "
        + IllegalCharacterCheck.VALID_CHARACTERS;
    } else {
      // Reserved names match case-insensitively, so "Guest" and "SYSTEM" are refused too.
      for (int i = 0; i < NOT_ALLOWED.length; i++) {
        if (userName.equalsIgnoreCase(NOT_ALLOWED[i])) {
          result = "The name '" + userName
            + "' is reserved. Cannot add user with this name.";
        }
      }
    }

    return result;
  }

  /**
   * Use this method to check passwords. Returns a text describing what happened. Returns "ok" if a
   * valid password.
   * 
   * @param password
   *          Password to test
   * @return Text describing what happened
   */
  public static String checkPassword(final String password) {
    String result = "ok";

    if ((password == null) || (password.trim().length() == 0)) {
      result = "Password cannot be empty or null.";
    } else if (password.length() > 255) {
      result = "Passwords cannot contain more than 255 characters.";
    } else if (!s_ict.stringOK(password, false)) {
      result = "Valid characters for passwords are: any ASCII character";
    }

    return result;
  }
}
