package com.solvimex.cwdb.util;

/**
 * App-wide defaults.
 */
public class Constant {

    /**
     * The app language used when the device language is not one the app offers.
     */
    public static String defaultLangCode = "en";

    /**
     * Reader text size in sp; the reader's seek bar moves it 5 steps either way.
     */
    public static int defaultTextSize = 18;

    /**
     * The privacy policy, opened from the first-launch dialog and the sign-up and writer screens.
     */
    public static String policyLink = "https://www.solvimex.com/privacy-policy";
}
