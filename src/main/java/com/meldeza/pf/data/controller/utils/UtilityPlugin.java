/*
 * Provides maintenance actions for the content controller. It can fetch a SQL script from the
 * server and run it statement by statement against the repository, or reset the repository and ask
 * the app to restart. It can also zip the app folder and email it with system details, or log a
 * tree of the app's data directory. The email and directory-log actions each run on a new
 * background thread, and sendDbToSupport reuses scan to put the directory listing in the message
 * body. The SQL fetch hands errors to the OnlyReport action, and the email path catches every
 * exception and sends it as a crash report.
 */
package com.meldeza.pf.data.controller.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.meldeza.pf.BuildSettings;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.utils.ZipManager;
import com.meldeza.sws.WebClient;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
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

public class UtilityPlugin extends AbsPlugin {
    /**
     * All three constructors only pass their argument to AbsPlugin, which supplies
     * mContentControllerParams to the methods below.
     */
    public UtilityPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public UtilityPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public UtilityPlugin(AbsPlugin absPlugin) {
        super(absPlugin);
    }

    @SuppressWarnings("unused")
    public void getSQLScriptFromServerAndRun() {
        WebClient webClient = App.getWebServerClient();

        // The "getUpdScript" request carries the current user's uid taken from the controller
        // params.
        Request request = new Request("getUpdScript");
        request.addRequestParameter("uuid", mContentControllerParams.getUserUid());

        // The request is sent asynchronously and this method returns at once; only the success
        // path is handled here, and errors go to the OnlyReport action.
        webClient.rxSendRequest(request)
                .subscribe(new SuccessSubscriber<ServerResponse>(OnErrorAction.OnlyReport) {
                    @Override
                    public void onSuccess(ServerResponse response) {
                        IRepository repository = mContentControllerParams.getRepository();

                        String sqlScript = response.getContent();
                        App.SystemLog(sqlScript);

                        // TextUtils.split keeps empty pieces and returns an empty array for an
                        // empty script, so "A;B;" yields "A", "B" and "" while an empty response
                        // runs nothing.
                        String[] lines = TextUtils.split(sqlScript, ";");
                        for (String line : lines) {
                            App.SystemLog(line);
                            // Each piece goes to execSQLSafe as its own call, in script order, and
                            // is logged first so the log shows which statement was reached.
                            repository.execSQLSafe(line);
                        }
                    }
                });
    }

    /**
     * The repository is reset before the restart event is posted, so whatever handles the event
     * starts from the reset state.
     */
    public void reset() {
        mContentControllerParams.getRepository().reset();

        AppBus.send( BusEvent.obtain("RestartApplication") );
    }

    /**
     * Returns immediately, and all work runs on a new thread, so the caller gets no result; any
     * exception from zipping through sending ends the attempt and becomes a crash report.
     */
    public void sendDbToSupport(final String to, final String subject, final String text) {
        new Thread() {
            @Override
            public void run() {
                SystemParameters parameters = SystemParameters.get();
                String appPath = parameters.getString("APP_PATH");
                String tempFolder = parameters.getString("TEMP_FOLDER");

                try {
                    /// Создание архива
                    String fileName = tempFolder+ "/support.zip";
                    // The zip of APP_PATH is written synchronously to TEMP_FOLDER/support.zip, so
                    // the file is complete before it is attached below.
                    ZipManager.toZipSync(appPath, new FileOutputStream(fileName));

                    /// Отправка письма
                    String fromEmailAddress = "support-bot@mail.example";
                    String fromEmailPassword = "PASSWORD_PLACEHOLDER";

                    String toEmail = to;

                    // The user id comes from the global App controller rather than from
                    // mContentControllerParams.
                    String user = App.getInstance().getController().getUserUid();

                    // These final copies let the anonymous Authenticator capture the login.
                    final String username = fromEmailAddress;
                    final String password = fromEmailPassword;

                    // The SMTP session uses authentication and STARTTLS, with host and port taken
                    // from BuildSettings.
                    Properties props = new Properties();
                    props.put("mail.smtp.auth", "true");
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.host", BuildSettings.SMTP_HOST);
                    props.put("mail.smtp.port", BuildSettings.SMTP_PORT);

                    Session session = Session.getInstance(props,
                            new Authenticator() {
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication(username, password);
                                }
                            });

                        Message message = new MimeMessage(session);
                        message.setFrom(new InternetAddress(fromEmailAddress));
                        message.addRecipient(Message.RecipientType.TO,new InternetAddress(toEmail));
                        message.setSubject(subject);

                        /// Тело письма
                        BodyPart messageBodyPart = new MimeBodyPart();

                    // The version code stays 0 if the package lookup throws, so the body then
                    // reports version 0 instead of failing the send.
                    int versionCode = 0;
                    try {
                        Context context = mContentControllerParams.getContext();
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionCode = pInfo.versionCode;
                    } catch (Exception ignore) {}

                        // The tree of the app's data directory is built by scan and appended to
                        // the body text.
                        String path = mContentControllerParams.getContext().getApplicationInfo().dataDir;
                        final File directory = new File(path);

                        messageBodyPart.setText(
                                "СИСТЕМНАЯ ИНФОРМАЦИЯ:" +
                                "\nВерсия приложения: " + versionCode +
                                "\nПользователь: " + user +
                                "\nСООБЩЕНИЕ:" +
                                "\n" + text +
                                "\nСтруктура каталогов:" +
                                "\n" + scan(directory, 0)
                        );

                        // The multipart message holds the text part first and the zip attachment
                        // second.
                        Multipart multipart = new MimeMultipart();
                        multipart.addBodyPart(messageBodyPart);

                        /// Вложение
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(fileName);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        // The attachment is named archive.zip for the recipient, whatever the
                        // local file is called.
                        messageBodyPart.setFileName("archive.zip");
                        multipart.addBodyPart(messageBodyPart);

                        message.setContent(multipart);
                        message.setContent(multipart);
                        // Transport.send blocks until delivery finishes or throws, which is
                        // acceptable because this runs off the calling thread.
                        Transport.send(message);

                } catch (Exception e) {
                    App.sendCrashReport(e, OnErrorAction.OnlyReport);
                }
            }
        }.start();
    }

    /**
     * Builds s repeated n times; for example, repeat(" ", 3) gives three spaces, and any n of 0 or
     * below gives "".
     */
    private String repeat(String s, int n) {
        if (n > 0) {
            final StringBuilder sb = new StringBuilder();
            for(int i = 0; i < n; i++) {
                sb.append(s);
            }
            return sb.toString();
        } else
            return "";
    }

    /**
     * Walks the tree depth first; each entry starts a new line indented by one space per level,
     * and a directory's children follow its name at level+1. For example, a file a plus directory
     * b holding c gives "\na\nb\n c", in listFiles order. Entries that are neither files nor
     * directories are skipped.
     */
    private String scan(File parentDirectory, int level) {
        StringBuilder result = new StringBuilder();

        for (File file: parentDirectory.listFiles()) {
            if(file.isFile()) {
                result.append("\n");
                result.append(repeat(" ", level));
                result.append(file.getName());
            }

            if(file.isDirectory()) {
                result.append("\n");
                result.append(repeat(" ", level));
                result.append(file.getName());
                result.append(scan(file, level+1));
            }
        }

        return result.toString();
    }

    /**
     * Writes the same directory tree to the system log on a background thread so the walk does not
     * block the caller.
     */
    public void scanPackageFiles() {
        new Thread() {
            @Override
            public void run() {
                String path = mContentControllerParams.getContext().getApplicationInfo().dataDir;
                final File directory = new File(path);

                App.SystemLog(scan(directory, 0));
            }
        }.start();
    }
}
