/*
 * Prints timestamped messages prefixed with "ServerLog: ", with i going to standard output and e
 * to standard error. For exceptions, the timestamp and stack trace are printed without the prefix.
 */
package com.meldeza.sws.server.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerLog {


    public static void i(String message){
        System.out.println(SimpleDateFormat.getInstance().format(new Date()) + ": " + "ServerLog: "  +message);
    }

    public static void e(String message){
        System.err.println(SimpleDateFormat.getInstance().format(new Date()) + ": " + "ServerLog: " +message);
    }
    public static void e(Exception e){
        System.err.println(SimpleDateFormat.getInstance().format(new Date()));
        e.printStackTrace();
    }
}
