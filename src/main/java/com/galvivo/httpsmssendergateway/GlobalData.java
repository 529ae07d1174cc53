/*
 * Holds process-wide mutable strings: the base service URL, the credentials typed at login and the
 * account fields copied from the login reply, which the other screens and requests read directly.
 */
package com.galvivo.httpsmssendergateway;

public class GlobalData {
    public static String URL = "https://gateway.example/";
    public static String USERNAME = "";
    public static String PASSWORD = "";
    public static String USERID = "";
    public static String COMPANYNAME = "";
    public static String CATEGORY = "";
    public static String USERLOGO = "";
    public static String USERNOTE = "";
    public static String SERVICESID = "";
    public static String APPSV = "";
    public static String DEMOTEXT = "";
    public static String EXPIRYDATE = "";
    public static String WEBSITE = "";
    public static String USEPHP = "";
    public static String PHPFILELOCATION = "";
    public static String SMSID = "";
}
