/*
 * Prints timestamped messages: i to standard output, e to standard error, and e(Exception) prints
 * the timestamp line and then the stack trace.
 */
package com.meldeza.sws.server.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log{


    public static void i(String message){
        System.out.println(SimpleDateFormat.getInstance().format(new Date()) + ": " +message);
    }

    public static void e(String message){
        System.err.println(SimpleDateFormat.getInstance().format(new Date()) + ": " +message);
    }
    public static void e(Exception e){
        System.err.println(SimpleDateFormat.getInstance().format(new Date()));
        e.printStackTrace();
    }
}
