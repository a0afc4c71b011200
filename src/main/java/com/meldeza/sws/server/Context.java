package com.meldeza.sws.server;

import com.meldeza.sws.Encryption;

import java.security.PrivateKey;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * Контекст вебсервера. В нем хранятся классы необходимые для настройки и взаимодействия с сервером.
 * Десе можно указать конфигурации почтового сервера, путь к ресурсам, получить сессию почты.
 */
public class Context {
    public static final int DEFAULT_PORT = 80;

    private String serverName = "unknown";
    private String tmpFolder;
    private String resFolder;
    private String commonResFolder;
    private Properties mailServerProp;
    private String mailServerUser;
    private String mailServerPwd;

    private PrivateKey privateKey;
    private int serverPort = DEFAULT_PORT;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getPort() {
        return serverPort;
    }

    public void setPort(int port) {
        this.serverPort = port;
    }

    public void setTmpFolder(String tmpFolderPath) {
        this.tmpFolder = tmpFolderPath;
    }

    public void setResFolder(String resFolderPath) {
        this.resFolder = resFolderPath;
    }

    public String getTmpFolder() {
        return tmpFolder;
    }

    public String getResFolder() {
        return resFolder;
    }

    public String getCommonResFolder() {
        return commonResFolder;
    }

    public void setCommonResFolder(String commonResFolder) {
        this.commonResFolder = commonResFolder;
    }

    /**
     * Зададим параметры соединения со сервером отправки писем.
     *
     * @param mailServerProperties конфигурация сервера отправки
     * @param serverUser использовать, если не null
     * @param serverPassword использовать, если не null
     */
    public void setMailServerProp(Properties mailServerProperties, String serverUser, String serverPassword) {
        this.mailServerProp = mailServerProperties;
        this.mailServerUser = serverUser;
        this.mailServerPwd = serverPassword;
    }

    /**
     * В этом случае игнорируем все доступные параметры конифигурации кроме username.
     *
     * @param serverUser пользователь от имени которого шлем письмо
     */
    public void setMailServerPropDefault(String serverUser) {
        setMailServerProp(System.getProperties(), serverUser, null);
    }

    /**
     * @return сессия для почтового сервера
     */
    public Session getMailSession() {
        if (mailServerPwd == null) {
            return Session.getDefaultInstance(mailServerProp);
        } else {
            return Session.getInstance(mailServerProp, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailServerUser, mailServerPwd);
                }
            });
        }
    }

    public String getMailServerUser() {
        return mailServerUser;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPrivateKey(String privateKeyAsString) throws Exception {
        this.privateKey = Encryption.obtainPrivateKey(privateKeyAsString);
    }
}
