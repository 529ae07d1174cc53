/*
 * Sends one HTTP request whose body is the given form-encoded string and returns the response
 * text, or null when the URL is malformed or any I/O step fails. Callers build the body themselves
 * and parse the returned text.
 */
package com.galvivo.httpsmssendergateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpURLRequest {
    public static String getData(String statURL, String postData) {

        URL url = null;
        HttpURLConnection conn = null;
        StringBuilder builder = null;
        BufferedReader reader = null;
        String line, mydata = null;
        try {
            url = new URL(statURL);
            conn = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send a body, and writing to the output
            // stream switches the default GET to POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();

            builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((line = reader.readLine()) != null)
                builder.append(line + "\n");

            mydata = builder.toString();
        } catch (MalformedURLException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The reader is closed before disconnecting, and both run on success and on failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return mydata;
    }
}
