package com.meldeza.pf;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * The SMTP stand-in for the support mail: the served GreenMail server (com.icegreen:greenmail),
 * on 127.0.0.1 at a free port, taking any login; BuildSettings.SMTP_HOST and SMTP_PORT are
 * pointed at it. The start and the tests run it.
 */
public final class SmtpStandIn {
    private SmtpStandIn() {
    }

    public static GreenMail start() {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        BuildSettings.SMTP_HOST = "127.0.0.1";
        BuildSettings.SMTP_PORT = String.valueOf(mail.getSmtp().getPort());
        return mail;
    }

    /** The text part and the names of the files in the attached archive.zip of a received mail. */
    public static List<String> textAndArchive(MimeMessage message) throws Exception {
        List<String> out = new ArrayList<>();
        // Parsed from the raw text: the app's javax.mail content handlers share the class path.
        MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(message.getInputStream(), message.getContentType()));
        for (int i = 0; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            if ("archive.zip".equals(part.getFileName())) {
                try (ZipInputStream zip = new ZipInputStream(part.getInputStream())) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        out.add(entry.getName());
                    }
                }
            } else {
                out.add(0, new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
