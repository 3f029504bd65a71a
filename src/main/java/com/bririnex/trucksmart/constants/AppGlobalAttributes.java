/*
 * Holds one process-wide mutable static flag, false until other code sets it.
 */
package com.bririnex.trucksmart.constants;

public class AppGlobalAttributes {

    public static boolean isGuestPaymentProfileAdded=false;
}
