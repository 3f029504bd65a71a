package com.bririnex.trucksmart.util;

/**
 * US phone numbers in the form the phone fields show: (555) 123-4567.
 */
public class PhoneNumberUtils {

    public static int getDigitCountOfString(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) count++;
        }
        return count;
    }

    /**
     * Keeps the last ten digits (so a leading country code 1 is dropped) and lays them out as
     * far as they go: "555" gives "(555", "5551234" gives "(555) 123-4".
     */
    public static String getFormattedText(String text) {
        if (text == null) return "";
        String digits = text.replaceAll("\\D", "");
        if (digits.length() > 10) digits = digits.substring(digits.length() - 10);
        int n = digits.length();
        if (n == 0) return "";
        if (n <= 3) return "(" + digits;
        if (n <= 6) return "(" + digits.substring(0, 3) + ") " + digits.substring(3);
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
