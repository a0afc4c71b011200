/*
 * Sends plain-text notification emails through the mail session and sender account held by the
 * server Context, and replaces null strings with a default.
 */
package com.meldeza.sws;

import com.meldeza.sws.server.Context;
import com.meldeza.sws.server.log.Log;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Utils {
    /**
     * Отсылает оповещение
     * @param to адрес
     * @param message сообщение
     * @param context контекст
     */
    public static void sendNotification(Context context, String to, String message) {
        // Any failure while building or sending the message is caught and only logged, so the
        // caller never gets an exception and cannot tell whether the mail was sent.
        try {
            String from = context.getMailServerUser();
            // Get the session object
            Session session = context.getMailSession();

            // Compose the message
            MimeMessage mimeMessage = new MimeMessage(session);
            mimeMessage.setFrom(new InternetAddress(from));
            mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            mimeMessage.setSubject("Oshibka v rabote servera");
            mimeMessage.setText(message);

            // Send the message
            Transport.send(mimeMessage);

        } catch (Exception e) {
            Log.e("sendNotification: ошибка отправки оповещения");
        }
    }

    /**
     * Returns substitution only for null; an empty string is returned unchanged.
     */
    public static String ifNull(String value, String substitution) {
        return value == null ? substitution : value;
    }
}
