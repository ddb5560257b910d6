package com.solvimex.cwdb.util;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Input rules of the account and book forms.
 */
public class VerifyTool {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    // A mobile number is 11 digits.
    private static final Pattern PHONE = Pattern.compile("^\\d{11}$");
    // 6 to 20 characters, no white space.
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");
    private static final Pattern YEAR = Pattern.compile("^\\d{4}$");

    public static boolean validateEmailAddress(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean validatePhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean validatePassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * A four-digit year no later than the current one.
     */
    public static boolean validateYear(String year) {
        return year != null && YEAR.matcher(year).matches()
                && Integer.parseInt(year) <= Calendar.getInstance().get(Calendar.YEAR);
    }
}
