/*
 * Shared string names: the Authorization header, an error-description key, and the GET and POST
 * methods.
 */
package com.me.sgs.constants;

public class APIConstants
{
    public static final String AUTHORIZATION = "Authorization";
    public static final String ERROR_DESCRIPTION_KEY = "error_description";
    public static final String GET_METHOD = "GET";
    public static final String POST_METHOD = "POST";
}
