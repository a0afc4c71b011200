/*
 * Builds the app's directory layout under the application data directory and publishes the
 * resulting paths in SystemParameters under string keys that App later reads back. It also looks
 * for a legacy database file, first on external storage when write permission is granted and
 * otherwise in the data directory, and stores its path or an empty string. It also manages the
 * bank SMS pattern XML in the files directory: it is copied from assets when missing, parsed into
 * a DOM on request, or replaced by a downloaded copy. All three XML operations hold
 * smsXmlFileMarker, so a copy, a parse and a replacement never overlap.
 */
package com.meldeza.pf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Содержит системно-зависимые значения.
 */
public class AppHelper {
    private static final String APPLICATION_CATALOG_DEBUG = "Personal finance";

    private static final String APPLICATION_CATALOG_V271 = "Personal finance";

    /**
     * Because the catalog is empty, folder equals dataDir; for example, data goes to dataDir +
     * "/data" and temp to dataDir + "/temp".
     */
    private static final String APPLICATION_CATALOG_DEFAULT = "";
    private static final String APPLICATION_DATA_DEFAULT = "data";
    private static final String TEMP_FOLDER = "temp";
    private static final String APPLICATION_DATABASE = "personal_v2.db";
    private static final String APPLICATION_DATABASE_V271 = "personal.db";
    private static final String BANK_SMS_PARSER_XML = "banksmspatterns.xml";
    private static final Object smsXmlFileMarker = new Object();

    /**
     * The value is passed straight to Thread.sleep and so counts milliseconds; an interrupt ends
     * the sleep early and the method returns normally.
     */
    public static void trySleep(long sec) {
        try {
            Thread.sleep(sec);
        } catch (InterruptedException e) {
            // DO NOTHING
        }
    }

    /**
     * Must run before App.getController, which reads the keys stored here. It throws a
     * RuntimeException when a directory cannot be created, and leaves existing directories and an
     * existing .nomedia file as they are, so repeated calls, as from App.reset, are harmless.
     */
    public static void initDirsAndFiles(Context context) {
        SystemParameters systemParameters = SystemParameters.get();

        String dataDir = context.getApplicationInfo().dataDir;
        String catalog = APPLICATION_CATALOG_DEFAULT;
        String folder = dataDir + (catalog.equals("") ? "" : "/" + catalog);

        String appData = folder + (APPLICATION_DATA_DEFAULT.equals("") ? "" : "/" + APPLICATION_DATA_DEFAULT);
        String temp = folder + (TEMP_FOLDER.equals("") ? "" : "/" + TEMP_FOLDER);

        App.SystemLog("appDataPath: " + appData);
        File folderData = new File(appData);
        if (!folderData.exists()) {
            if (!folderData.mkdirs()) {
                throw new RuntimeException("Не получается соддать каталог с данными, проверьте полномочия");
            }
        } else {
            App.SystemLog("Каталог appDataPath уже существует");
        }

        App.SystemLog("appTempPath: " + temp);
        folderData = new File(temp);
        if (!folderData.exists()) {
            if (!folderData.mkdirs()) {
                throw new RuntimeException("Не получается соддать каталог с данными, проверьте полномочия");
            }
        } else {
            App.SystemLog("Каталог appTempPath уже существует");
        }

        // DATABASE_FOLDER is the same path as APP_PATH, so the database file sits directly in the
        // app folder, beside the data and temp directories.
        systemParameters.set("APP_PATH", folder);
        systemParameters.set("APP_DATA", appData);
        systemParameters.set("TEMP_FOLDER", temp);
        systemParameters.set("DATABASE_FOLDER", folder);
        systemParameters.set("DATABASE_FILE", APPLICATION_DATABASE);

        // A .nomedia file tells media scanners to skip the folder; failing to create it is only
        // traced and does not stop setup.
        File nomedia = new File(folder, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException ignored) {
                App.Trace("creation no media is failed for " + appData);
            }
        }

        // Путь к файлу БД 2.71
        String path;
        // The base path is external storage when write permission is granted, otherwise the data
        // directory; the legacy file is searched under a "Personal finance" folder first and then
        // directly in the base path.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = context.getApplicationInfo().dataDir;
        }
        String folder271Path =  APPLICATION_CATALOG_V271;
        String dbFilePath;
        String folder271 = path + "/" + folder271Path + "/" + APPLICATION_DATABASE_V271;
        if (new File(folder271).exists()) {
            dbFilePath = folder271;
            App.SystemLog("Файл базы данных 271 версии обнаружен: " + dbFilePath);
        } else {
            // Если не обнаружен, пробуем просто в корне
            folder271 = path + "/" + APPLICATION_DATABASE_V271;
            if (new File(folder271).exists()) {
                dbFilePath = folder271;
                App.SystemLog("Файл базы данных 271 версии обнаружен: " + dbFilePath);
            } else {
                // An empty string marks that no legacy database was found; initController passes
                // it on as it is.
                dbFilePath = "";
            }
        }
        systemParameters.set("DATABASE_V271_PATH", dbFilePath);

        // With force false, an existing XML file, including one replaced by a download, is kept.
        copySmsXmlFileFromAssets(context, false);
    }

    public static boolean noSmsPermission(Context context) {
        // Non-short-circuit `|` evaluates both checks; the result is true when either SMS
        // permission is missing.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                | ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED;
    }

    public static String[] smsPermissionList() {
        return new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
    }

    /**
     * Copy xml file for parsing sms from application assets to application internal memory.
     *
     * @param context context where procedure is called.
     * @param force true, if xml file will copy forcibly.
     * @return true, if file is copied or don't have to be copied.
     */
    private static boolean copySmsXmlFileFromAssets(Context context, boolean force) {
        try {
            synchronized (smsXmlFileMarker) {
                File smsXmlFile = new File(context.getFilesDir(), BANK_SMS_PARSER_XML);

                // True when forced or when the file is missing; for example, with force false and
                // the file present, nothing is copied and the method returns true at its end.
                if (force
                        | !smsXmlFile.exists()) {

                    // The file can only exist here on a forced copy, and it is removed before
                    // being rewritten.
                    if (smsXmlFile.exists()) {
                        boolean deleted = smsXmlFile.delete();
                        App.SystemLog("File: " + smsXmlFile.getPath() + " deleted: " + deleted);
                    }

                    try (InputStream in = context.getAssets().open(BANK_SMS_PARSER_XML);
                         OutputStream out = new FileOutputStream(smsXmlFile)) {
                        byte[] buff = new byte[1024];
                        int read;
                        // Copies in 1 KB chunks until read signals end of stream.
                        while ((read = in.read(buff)) > 0) {
                            out.write(buff, 0, read);
                        }
                        out.flush();
                    } catch (IOException e) {
                        // The partial file is deleted so the next call sees it missing and copies
                        // again; rethrowing sends the error to the outer catch, which reports it
                        // silently and returns false.
                        smsXmlFile.delete();
                        throw e;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            App.sendCrashReport(e, OnErrorAction.OnlyReport);
            return false;
        }
        return true;
    }

    /**
     * Returns null on any failure, such as a missing or malformed file, after a silent crash
     * report.
     */
    @Nullable public static Document getSmsXmlFile(Context context) {
        try {
            // The lock is held while parsing, so downloadSmsXmlFile cannot swap the file mid-read.
            synchronized (smsXmlFileMarker) {
                File smsXmlFile = new File(context.getFilesDir(), BANK_SMS_PARSER_XML);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // the file may come from the network, so external entities are not resolved
                factory.setExpandEntityReferences(false);
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // not supported by this parser
                }
                DocumentBuilder db = factory.newDocumentBuilder();
                return db.parse(smsXmlFile);
            }
        } catch (Exception e) {
            App.sendCrashReport(e, OnErrorAction.OnlyReport);
            return null;
        }
    }

    /**
     * Downloads to a .tmp file first, so the current XML stays untouched until the whole body has
     * been written; any exception returns false without a report.
     */
    public static boolean downloadSmsXmlFile(Context context) {
        try {
            synchronized (smsXmlFileMarker) {
                File smsXmlFile = new File(context.getFilesDir(), BANK_SMS_PARSER_XML);

                File tmp = new File(context.getFilesDir(), BANK_SMS_PARSER_XML + ".tmp");

                try (InputStream in = new URL(BuildSettings.BANK_SMS_XML_DOWNLOAD_URL).openStream();
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buff = new byte[1024];
                    int read;
                    while ((read = in.read(buff)) > 0) {
                        out.write(buff, 0, read);
                    }
                    out.flush();
                }

                // The replacement happens under the lock, so getSmsXmlFile parses either the old
                // file or the complete new one.
                if (smsXmlFile.exists()) {
                    smsXmlFile.delete();
                }
                tmp.renameTo(smsXmlFile);

                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
