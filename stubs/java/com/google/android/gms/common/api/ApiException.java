package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' API error, named by its status code.
 */
public class ApiException extends Exception {

    public ApiException(int statusCode) {
        super("status " + statusCode);
    }
}
