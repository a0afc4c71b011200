/*
 * Packs the app's working folder into a zip and emails it to a fixed support mailbox over SMTP. It
 * uses login and STARTTLS, with host and port taken from build settings. The whole job, from
 * zipping to the network send, runs synchronously on the calling thread inside one method of a
 * lazily created singleton.
 */
package com.meldeza.pf.helpers;

import com.meldeza.pf.BuildSettings;
import com.meldeza.pf.App;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.utils.ZipManager;

import java.io.FileOutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class DataHelper {
    private static volatile DataHelper instance;

    /**
     * Double-checked locking on the volatile field, so at most one instance is created.
     */
    public static DataHelper getInstance() {
        if (instance == null) {
            synchronized (IncomeHelper.class) {
                if (instance == null) {
                    instance = new DataHelper();
                }
            }
        }
        return instance;
    }

    private DataHelper() { }

    /**
     * Zips the APP_PATH folder into support.zip under TEMP_FOLDER and mails it as archive.zip. A
     * failed zip or send is thrown on to the caller as a RuntimeException.
     */
    public void sendArchive() {
        // Both paths come from runtime settings. The zip is written into the temp folder, not into
        // the folder being zipped.
        SystemParameters sp = SystemParameters.get();
        String workFolder = sp.getString("APP_PATH");
        String tempFolder = sp.getString("TEMP_FOLDER");

        try {
            String path = tempFolder + "/support.zip";
            // Synchronous, so the zip is complete before the message that attaches it is built.
            ZipManager.toZipSync(workFolder, new FileOutputStream(path));

            App.getInstance().getController().getUserUid();

            String fromEmail = "bot@mailer.example";
            String fromPass = "<SMTP_PASSWORD>";
            String toEmail = "support@mailer.example";

            // SMTP session settings: login required, STARTTLS enabled, host and port from
            // BuildSettings.
            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.host", BuildSettings.SMTP_HOST);
            props.put("mail.smtp.port", BuildSettings.SMTP_PORT);

            // The Authenticator hands the sender's login to JavaMail when the server asks for
            // authentication.
            Session session = Session.getInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(fromEmail, fromPass);
                        }
                    });

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(fromEmail));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
            message.setSubject("База приложения для анализа");

            //Main Body
            BodyPart messageBodyPart1 = new MimeBodyPart();
            messageBodyPart1.setText("База приложения");

            //Attachment
            BodyPart messageBodyPart2 = new MimeBodyPart();


            // Text part goes first and the attachment second, so mail clients show the body text
            // above the file.
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart1);


            // FileDataSource reads the file when the message is sent, so the zip must still exist
            // at Transport.send. The attachment name the recipient sees differs from the file name
            // on disk.
            FileDataSource source = new FileDataSource(path);
            messageBodyPart2.setDataHandler(new DataHandler(source));
            messageBodyPart2.setFileName("archive.zip");
            multipart.addBodyPart(messageBodyPart2);


            message.setContent(multipart);

            message.setContent(multipart);
            // Opens the connection, sends and closes, blocking until the server accepts or rejects
            // the message. On Android a network call like this fails if made on the main thread.
            Transport.send(message);

        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
