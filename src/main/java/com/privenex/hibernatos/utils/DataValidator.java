/*
 * isSet rejects null and whitespace-only strings. The phone and mail checks run isSet first, then
 * match the whole string against a platform Patterns regex.
 */
package com.privenex.hibernatos.utils;

import android.util.Patterns;

public class DataValidator {

    static public boolean isValidMobile(String phone) {
        if (!isSet(phone))
            return false;

        // The string is matched untrimmed, since isSet trims only for its emptiness test, and
        // matches() needs the whole string to fit the pattern.
        return Patterns.PHONE.matcher(phone).matches();
    }


    static public boolean isValidMail(String mail) {
        if (!isSet(mail))
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    static public boolean isSet(String data) {
        if (data == null)
            return false;

        if (data.trim().isEmpty())
            return false;

        return true;
    }


}
