/*
 * Serializable model of one payment method, built empty, from a payment type alone, or from a JSON
 * object holding token, card type, expiry, holder name, primary flag and sequence id. The stored,
 * points and credits flags are set only through setters. The static getTokenFormatted masks any
 * token for display without using an instance.
 */
package com.bririnex.trucksmart.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Payment implements Serializable {
    /**
     * Codes that can be stored in paymentType; no code in this class compares against them.
     */
    public static final String LOYALTY_POINT_PAYMENT_TYPE = "LOY";
    public static final String LOYALTY_CREDIT_PAYMENT_TYPE = "LOYCREDIT";
    private String paymentType;
    private String cardNumber;
    private String nameOnCard;
    private String expDate;
    private boolean isPrimary;
    private boolean isStored;
    private boolean isPoints;
    private boolean isCredits;
    private String sequenceId;

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * Every field would already hold its default here, so isStored stays false and all strings
     * stay null.
     */
    public Payment() {

        isStored = false;
    }

    public Payment(JSONObject paymentObj) {
        // Keys are read in this order, and getString or getInt throws on the first missing key.
        // The exception is only logged, so fields read before it keep their values and later ones
        // stay unset. SequenceID is read as an int and kept as text, so 7 becomes "7".
        try {
            cardNumber = paymentObj.getString("Token");
            paymentType = paymentObj.getString("CardType");
            expDate = paymentObj.getString("Expiration");
            nameOnCard = paymentObj.getString("NameOnCard");
            isPrimary = paymentObj.getBoolean("IsPrimary");
            sequenceId = String.valueOf(paymentObj.getInt("SequenceID"));

        } catch (Exception ex) {
            Log.e("ContentValues", Log.getStackTraceString(ex));
        }
    }

    public Payment(String paymentType) {
        this.paymentType = paymentType;
    }


    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public boolean isStored() {
        return isStored;
    }

    public void setStored(boolean stored) {
        isStored = stored;
    }

    public boolean isPoints() {
        return isPoints;
    }

    public void setIsPoints(boolean points) {
        isPoints = points;
    }


    public boolean isCredits() {
        return isCredits;
    }

    public void setIsCredits(boolean credits) {
        isCredits = credits;
    }


    /**
     * Keeps only the last four characters behind a fixed mask, so "4111222233334444" gives "****
     * **** **** 4444". Null or empty input returns null, and the token needs at least four
     * characters for substring to succeed.
     */
    public static final String getTokenFormatted(String token) {
        if (token != null && !token.equals("")) {
            String masked = "**** **** **** ";
            String last4 = token.substring(token.length() - 4);
            return masked + last4;
        }
        return null;
    }
}
