/*
 * Classifies the device's active network and reads a stream into text. getConnectionType and
 * getConnectionTypeName each look up the active NetworkInfo on their own and treat a missing or
 * not-yet-connected network as no connection, so they share no state. convertStreamToString stands
 * apart from both: it consumes and closes the stream it is given.
 */
package com.vivo.upgrade.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetUtils {

    public static final int CONNECTION_TYPE_NULL = 0;
    public static final int CONNECTION_TYPE_MOBILE = 1;
    public static final int CONNECTION_TYPE_WIFI = 2;

    public static int getConnectionType(Context context) {
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (null == networkInfo) {
            return CONNECTION_TYPE_NULL;
        }
        
        State state = networkInfo.getState();
        // Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, counts the same as
        // having no active network.
        if (State.CONNECTED != state) {
            return CONNECTION_TYPE_NULL;
        }
    
        int type = networkInfo.getType();
            
        if (type == ConnectivityManager.TYPE_WIFI) {
            return CONNECTION_TYPE_WIFI;
        }
        else if (type == ConnectivityManager.TYPE_MOBILE) {
            return CONNECTION_TYPE_MOBILE;
        }
        else {
            return CONNECTION_TYPE_WIFI;
        }
        
    }

    public static String getConnectionTypeName(Context context) {
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (null == networkInfo) {
            return null;
        }
        
        State state = networkInfo.getState();
        if (State.CONNECTED != state) {
            return null;
        }
        
        String netType = null;
        int type = networkInfo.getType();
            
        if (type == ConnectivityManager.TYPE_WIFI) {
            netType = networkInfo.getTypeName();
            return netType;
        }
        else if (type == ConnectivityManager.TYPE_MOBILE) {
            netType = networkInfo.getExtraInfo();
            // Mobile names join the extra info and the subtype name with an underscore. For
            // example, extra info "apn1" and subtype "LTE" give "apn1_LTE". A null extra info is
            // concatenated as the text "null".
            netType = netType + "_" + networkInfo.getSubtypeName();
            return netType;
        }
        else {
            return null;
        }
        
    }

    public static String convertStreamToString(InputStream is) {
        // Bytes are decoded with the platform default charset. readLine strips each line
        // terminator and the loop appends "\n", so input lines "a" and "b" return "a\nb\n", with a
        // trailing newline even when the input had none.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns null instead of a partial string, and the finally block still
            // closes the stream on both paths.
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
