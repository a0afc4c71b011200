/*
 * Handles one client connection end to end: run() reads a minimal HTTP-style request, turns its
 * body into a Request (optionally AES-decrypted), passes it to the subclass's exec, writes the
 * ServerResponse back with Connection: close, and always closes the socket. Failures are sorted by
 * exception type: a bad or undecryptable request gets status 400, an error inside exec gets 700,
 * and read or send failures get no response. Each failure is printed to standard error and
 * forwarded to the optional Callback. WebServer sets the context and server name after
 * construction and before run().
 */
package com.meldeza.sws.server.exec;

import com.meldeza.sws.Encryption;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;
import com.meldeza.sws.server.Context;
import com.meldeza.sws.server.exception.BadRequestException;
import com.meldeza.sws.server.exception.DecryptRequestException;
import com.meldeza.sws.server.exception.ExecRequestException;
import com.meldeza.sws.server.exception.ReadRequestException;
import com.meldeza.sws.server.exception.SendRequestException;
import com.meldeza.sws.server.log.ServerLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Класс обрабатывает очередной запрос клиента. Читаем запрос с сокета, выполняем его и шлем ответ обратно, а потом
 * закрываем сокет.
 */
public abstract class AbsSocketProcessor implements Runnable {
    /**
     * Hooks for one processor run; onStopProcessor fires only after a response was sent, onFail
     * for each failure reported.
     */
    public interface Callback {
        void onStartProcessor();
        void onProgress(String message);
        void onFail(Throwable tr);
        void onStopProcessor();
    }

    protected Context context;

    private final static String END_OF_HEADER = "\r\n\r\n";
    private final static String END_OF_LINE = "\r\n";
    private InputStream inputStream;
    private OutputStream outputStream;
    private String serverName = "Undefinite";
    protected Callback callback;
    private Socket socket;

    /**
     * Leaves socket and streams null; run()'s finally checks socket for null before closing it.
     */
    public AbsSocketProcessor() {
    }

    /**
     * Конструктор создает отдельный поток для чтения с сокета и отдельный поток для записи в сокет.
     */
    public AbsSocketProcessor(final Socket socket) throws Exception {
        // Streams are obtained eagerly; if either call throws, WebServer.onConnect catches the
        // failure from newInstance and closes the socket.
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    protected String getInternetHostAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Prints a timestamped message and, when present, the cause's message to standard error, then
     * passes only the throwable to the callback.
     */
    private void onFail(String processorMessage, Throwable tr) {
        final String onFailTime = DateFormat.getInstance().format(new Date());
        System.err.println(onFailTime + ": " + processorMessage);
        if (tr.getMessage() != null) {
            System.err.println(onFailTime + ": " + tr.getMessage());
        }
        if (callback != null) {
            callback.onFail(tr);
        }
    }

    @Override
    public void run() {
        String processorMessage = "Неожиданная ошибка во время обработки запроса клиента";
        try {
            if (callback != null) {
                callback.onStartProcessor();
            }
            // Steps run strictly in order on this thread; an exception from any step skips the
            // rest and lands in the matching catch below.
            Request request = readRequest();
            final ServerResponse execute = execWrap(request);
            sendResponse(execute);
            if (callback != null) {
                callback.onStopProcessor();
            }
            return;
        } catch (BadRequestException bre) {
            // Reached when decryption or exec rejected the request: the client gets a 400 with the
            // message as body; if even that send fails, the client gets nothing.
            onFail("Пользователь прислал некорректный запрос", bre);
            processorMessage = "Проблема при отправки ответа об ошибке на сервера клиенту. Клиент остался без ответа";
            try {
                final String errorMsg = "Bad request. " + ifNull(bre.getMessage(), "Try see log on server");
                sendResponse(new ServerResponse(400, "text/plain", errorMsg));
                return;
            } catch (Exception tr) {
                onFail(processorMessage, tr);
            }
        } catch (ExecRequestException tr) {
            onFail("Ошибка выполнениня запроса", tr);
            processorMessage = "Проблема при отправки ответа об ошибке на сервера клиенту. Клиент остался без ответа";
            try {
                final String errorMsg = "Request execute error. " + ifNull(tr.getMessage(), "Try see log on server");
                // 700 is not a standard HTTP status; sendResponse treats it like 400 and 500 and
                // also copies the text into a Message header.
                sendResponse(new ServerResponse(700, "text/plain", errorMsg));
                return;
            } catch (Exception tr2) {
                onFail(processorMessage, tr2);
            }
        } catch (SendRequestException tr) {
            // The response could not be written, so no error response is tried; sendResponse has
            // already closed the socket.
            processorMessage = "Ошибка отправки ответа сервера клиенту";
            onFail(processorMessage, tr);
        } catch (Exception e) {
            // Covers ReadRequestException and anything unexpected; no response is sent.
            onFail(processorMessage, e);
        } finally {
            try {
                // Runs on every path, the successful return included; closing a socket that
                // readRequest or sendResponse already closed has no effect.
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception tr) {
                onFail("Ошибка закрытия сокета", tr);
            }
        }
    }

    private String propertyValue(String line) {
        // Takes everything after the first colon plus one more character, expecting a single
        // space: in "Content-Length: 42" the colon is at index 14, so substring(16) gives "42".
        return line.substring(line.indexOf(':')+2, line.length());
    }

    /**
     * Читаем http запроса
     */
    private Request readRequest() throws ReadRequestException, BadRequestException {
        boolean header = true;
        StringBuilder requestData = new StringBuilder();
        int contentLength = 0;
        BufferedReader in;
        String line;
        boolean encrypted = false;
        String encryptionKey = null;
        try {
            in = new BufferedReader(new InputStreamReader(inputStream));
            // If the first blank line arrives while contentLength is still 0, the body is skipped
            // entirely.
            while ((line = in.readLine()) != null) {
                if (header) {
                    if (line.trim().length() == 0) {
                        if (contentLength == 0) {
                            break;
                        } else {
                            header = false;
                        }
                    }
                    String lowerCaseLine = line.toLowerCase();
                    // Matching is a case-insensitive substring test on the whole line; a
                    // non-numeric value makes parseInt throw, which ends as ReadRequestException.
                    if(lowerCaseLine.contains("content-length")) {
                        contentLength = Integer.parseInt(propertyValue(line));
                    }
                    if(lowerCaseLine.contains("encrypted")) {
                        // Boolean.valueOf is true only for "true" in any letter case; any other
                        // value leaves the body treated as plain JSON.
                        encrypted = Boolean.valueOf(propertyValue(line));
                    }
                    if(lowerCaseLine.contains("encryption-key")) {
                        encryptionKey = propertyValue(line);
                    }
                } else if (line.trim().length()==0) {
                    // Body lines are joined without separators until a blank line or end of
                    // stream; Content-Length only decides whether a body is read, not how much.
                    break;
                } else {
                    requestData.append(line);
                }
            }
            Request request;
            // No body, or a body whose first line is blank, becomes Request.UNKNOWN and is neither
            // decrypted nor parsed.
            if (requestData.length() == 0) {
                request = Request.UNKNOWN;
            } else if (!encrypted) {
                request = Request.fromJSONStr(requestData.toString());
            } else {
                String encryptedData = requestData.toString();
                String decoded;
                try {
                    // The hex key from the encryption-key header is unwrapped with the context's
                    // private key into the AES key for the hex-encoded body; any exception in
                    // these steps becomes DecryptRequestException.
                    byte[] secretKey = Encryption.decrypt(Encryption.hex2Byte(encryptionKey), context.getPrivateKey());
                    SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
                    // "AES" with no mode or padding uses the provider's default transformation, so
                    // the client must encrypt with the same defaults.
                    Cipher c = Cipher.getInstance("AES");
                    c.init(Cipher.DECRYPT_MODE, key);
                    decoded = new String(c.doFinal(Encryption.hex2Byte(encryptedData)));
                } catch (Exception e) {
                    throw new DecryptRequestException();
                }
                // Parsing sits outside the decryption try, so an exception here leads to
                // ReadRequestException rather than a 400.
                request = Request.fromJSONStr(decoded);
            }
            if (request.getString("enable_log", "X").equals("X")) {
                System.out.println(SimpleDateFormat.getInstance().format(new Date()) + ": " + request.toString());
            }

            return request;
        } catch (DecryptRequestException dre) {
            // Mapped to BadRequestException so run() answers 400 instead of closing silently.
            throw new BadRequestException("Request encryption error");
        } catch (Exception tr) {
            // Logs the connection details and closes the socket before rethrowing; run() then
            // sends no response.
            String errorMessage = "";
            try {
                errorMessage = "Закрываем сокет. потому что не получилось прочитать запрос пользователя";
                ServerLog.e(errorMessage);
                ServerLog.e("Информация: " + SimpleDateFormat.getInstance().format(new Date()));
                ServerLog.e("InternetHost: " + socket.getInetAddress().toString());
                ServerLog.e("Port: " + socket.getPort());
                ServerLog.e("LocalHost: " + socket.getLocalAddress().toString());
                ServerLog.e(ifNull(tr.getMessage(), ""));
                socket.close();
            } catch (Exception tr2) {
                onFail("Ошибка закрытия сокета", tr2);
            }
            throw new ReadRequestException(tr);
        }
    }

    /**
     * Отправляем ответ на запрос
     *
     * @param response ответ сервера на запрос
     */
    private void sendResponse(ServerResponse response) throws SendRequestException {
        try {
            final String content = response.getContent();
            StringBuilder headers = new StringBuilder();
            // The status line carries only the numeric code, with no reason phrase.
            headers.append("HTTP/1.1 ").append(response.getCode()).append(END_OF_LINE);
            headers.append("Server: ").append(serverName).append(END_OF_LINE);
            if (response.getCode() == 400 || response.getCode() == 700 || response.getCode() == 500) {
                headers.append("Message: ").append(content).append(END_OF_LINE);
            }
            headers.append("Content-Type: ").append(response.getContentType()).append(END_OF_LINE);
            // Counted with the same default-charset encoding used for the write, so it matches the
            // bytes sent; under UTF-8, "é" counts as two.
            headers.append("Content-Length: ").append(content.getBytes().length).append(END_OF_LINE);
            headers.append("Connection: close").append(END_OF_LINE);
            headers.append(END_OF_LINE);
            headers.append(content);

            // Headers and body go out in one write; closing is left to run()'s finally.
            outputStream.write(headers.toString().getBytes());
            outputStream.flush();
        } catch (Exception tr) {
            String errorMessage;
            try {
                errorMessage = "Закрываем сокет. потому что не получилось отправить ответ пользователю";
                System.err.println(errorMessage);
                socket.close();
            } catch (Exception tr2) {
                onFail("Ошибка закрытия сокета", tr2);
            }
            throw new SendRequestException(tr);
        }
    }

    /**
     * Выполняем запрос. BadRequestException пробрасываем как есть, остальные ошибки оборачиваем
     * в ExecRequestException.
     *
     * @param request очередной запрос
     */
    private ServerResponse execWrap(Request request) throws ExecRequestException, BadRequestException {
        try {
            // Lets exec throw BadRequestException to get a 400; every other exception is wrapped
            // so run() answers 700.
            return exec(context, request);
        } catch (BadRequestException bre) {
            throw bre;
        } catch (Exception tr) {
            throw new ExecRequestException(tr);
        }
    }

    /**
     * На случай если сервер получил некорректный запрос.
     */
    protected ServerResponse unknownMethod() {
        // For subclasses to return on requests they do not handle; it uses status 200, so clients
        // see success with an HTML notice naming the server and time.
        final String content = "<html><body><h1>"
                + "Server: " + serverName + "." +
                " Unknown method" + ". "
                + "ServerTime: " + SimpleDateFormat.getInstance().format(new Date())
                + "</h1></body></html>";
        return new ServerResponse(200, "text/html", content);
    }

    public abstract ServerResponse exec(Context context, Request request) throws Exception;

    private String ifNull(String s, String d) {
        if (s == null) {
            return d;
        } else {
            return s;
        }
    }
}
