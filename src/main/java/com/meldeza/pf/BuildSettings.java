package com.meldeza.pf;

/**
 * Build-time switches. The fields are non-final statics, so they can be changed at runtime.
 */
public final class BuildSettings {
    public static boolean COPY_TEST_FILE = false;
    /**
     * Follows the build type: true in release builds and false in debug builds.
     */
    public static boolean SEND_USER_ACTIVITY = !BuildConfig.DEBUG;
    /** The SMTP server that support mails go through. */
    public static String SMTP_HOST = "smtp.yandex.ru";
    public static String SMTP_PORT = "25";
    /** The backup server's base URL. */
    public static String BACKUP_BASE_URL = "http://storage.backup-host.example/";
    /** Where the newest bank SMS template file is downloaded from. */
    public static String BANK_SMS_XML_DOWNLOAD_URL = "https://files.example/resource/banksmspatterns.xml";
}
