/*
 * Sends a Request to a server over HTTP and turns the reply into a ServerResponse, in blocking,
 * exception-free and RxJava forms that all call sendRequestUnsafe. The client holds the target
 * host, the port and an optional public key. When a key is set, each request receives it and the
 * request's encrypted secret key is sent in a header. Status codes 400, 500 and 700 become
 * exceptions carrying the server's "Message" header, and sendRequestSafe turns those and any other
 * failure into a ServerResponse with code 700.
 */
package com.meldeza.sws;

import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WebClient {

    private static final String HTTP = "http";
    private static final int DEFAULT_PORT = 8080;
    private static final String LOCALHOST = "localhost";
    /**
     * Milliseconds, passed directly to HttpURLConnection.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;

    /**
     * Zero makes HttpURLConnection wait without limit while connecting or reading.
     */
    public static final int INDEFINITE_TIMEOUT = 0;

    /**
     * The protocol is always "http"; the only constructor replaces the host and port defaults.
     */
    private String protocol = HTTP;
    private String host = LOCALHOST;
    private int port = DEFAULT_PORT;

    private PublicKey publicKey;

    public WebClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parses the string with Encryption.obtainPublicKey, which expects the hex form that byte2Hex
     * produces; a malformed string throws and leaves the previous key in place.
     */
    public void setPublicKey(String publicKeyStr) throws Exception {
        this.publicKey = Encryption.obtainPublicKey(publicKeyStr);
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Выполняет запрос, не выбрасывает исключение: ошибка возвращается в ответе с кодом 700.
     * @param request запрос
     * @return {@link ServerResponse}.
     */
    public ServerResponse sendRequestSafe(Request request) {
        return sendRequestSafe(request, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Выполняет запрос, не выбрасывает исключение: ошибка возвращается в ответе с кодом 700.
     * @param request запрос
     * @return {@link ServerResponse}.
     */
    public ServerResponse sendRequestSafe(Request request, int timeout) {
        return sendRequestSafe(request, timeout, timeout);
    }

    /**
     * Выполняет запрос, не выбрасывает исключение: ошибка возвращается в ответе с кодом 700.
     * @param request запрос
     * @return {@link ServerResponse}.
     */
    public ServerResponse sendRequestSafe(Request request, int connectionTimeout, int readTimeout) {
        try {
            return sendRequestUnsafe(request, connectionTimeout, readTimeout);
        } catch (java.io.IOException e) {
            // IOException messages get a prefix so they can be told apart from other errors, which
            // fall back to "Unknown request error" when they have no message.
            return new ServerResponse(700,"text/plain","IOException: " + Utils.ifNull(e.getMessage(),""));
        } catch (Exception e) {
            return new ServerResponse(700,"text/plain",Utils.ifNull(e.getMessage(),"Unknown request error"));
        }
    }

    /**
     * Выполняет запрос, выбрасывает исключение.
     * @param request запрос
     * @return {@link ServerResponse}.
     */
    public ServerResponse sendRequestUnsafe(Request request, int connectionTimeout, int readTimeout) throws Exception {
        URL url = new URL(protocol + "://" + host + ":" + String.valueOf(port));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (publicKey != null) {
            // Gives the key to the request first, then reads the request's encrypted secret key
            // into the Encryption-key header.
            request.setPublicKey(publicKey);
            connection.addRequestProperty("Encrypted", "true");
            connection.addRequestProperty("Encryption-key", request.getEncryptedSecretKey());
        }

        connection.setUseCaches(false);
        // setDoOutput makes HttpURLConnection send a body, and with the default method this
        // switches the request to POST.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);

        try {
            OutputStream os = connection.getOutputStream();
            // A blank line follows the content, and the body is encoded with the platform default
            // charset.
            os.write((request.getRequestContent() + "\r\n\r\n").getBytes());
            os.flush();
            os.close();

            // getResponseCode sends the request and reads the status. Only 400, 500 and 700 become
            // exceptions here; other error codes fail later in getInputStream with an IOException.
            int code = connection.getResponseCode();

            if(code == 400)
                throw new Exception("Bad request 400: " + connection.getHeaderField("Message"));
            if(code == 500)
                throw new Exception("Internal server error 500: " + connection.getHeaderField("Message"));
            if(code == 700)
                throw new Exception("Request execution error 700: " + connection.getHeaderField("Message"));

            String contentType = connection.getHeaderField("Content-Type");

            InputStream is = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            StringBuilder sb = new StringBuilder();

            try {
                // Reading stops at the first empty or whitespace-only line, and the kept lines are
                // joined without line breaks, so a reply "a\nb\n\nc" yields "ab".
                while ((line = reader.readLine()) != null) {
                    if(line.trim().length() <= 0)
                        break;
                    sb.append(line);
                }
            } finally {
                reader.close();
            }

            return new ServerResponse(code, contentType, sb.toString());
        } finally {
            // disconnect runs on both success and failure, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * Выполняет запрос с таймаутами по умолчанию; ошибка передается подписчику.
     * @param request запрос
     * @return {@link Observable} с {@link ServerResponse}.
     */
    @Deprecated
    public Observable<ServerResponse> sendRequest(Request request) {
        // No scheduler is set, so the request runs on the subscribing thread, and any failure
        // reaches the subscriber as a RuntimeException wrapping the cause.
        return Observable.just(request)
                .map(new Func1<Request, ServerResponse>() {
                    @Override
                    public ServerResponse call(Request request) {
                        try {
                            return sendRequestUnsafe(request, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Реактивная версия {@link #sendRequestUnsafe(Request, int, int)}. С таймаутами по умолчанию.
     * @param request {@see Request}
     * @return {@link Single}
     */
    public Single<ServerResponse> rxSendRequest(Request request) {
        return rxSendRequest(request, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Реактивная версия {@link #sendRequestUnsafe(Request, int, int)}.
     * @param request {@see Request}
     * @param timeout время таймаута
     * @return {@link Single}
     */
    public Single<ServerResponse> rxSendRequest(Request request, int timeout) {
        return rxSendRequest(request, timeout, timeout);
    }

    /**
     * Реактивная версия {@link #sendRequestUnsafe(Request, int, int)}.
     * @param request {@see Request}
     * @param connectionTimeout время таймаута для соединения
     * @param readTimeout время таймаута для чтения ответа с сервера
     * @return {@link Single}
     */
    public Single<ServerResponse> rxSendRequest(Request request, int connectionTimeout, int readTimeout) {
        // The arguments are packed into RxRequestExecParams so the map step receives them through
        // the Single; each subscription sends the request again on a new thread.
        return Single.just(RxRequestExecParams.create(request, connectionTimeout, readTimeout))
                .map(new Func1<RxRequestExecParams, ServerResponse>() {
                    @Override
                    public ServerResponse call(RxRequestExecParams rxRequestParams) {
                        try {
                            return sendRequestUnsafe(rxRequestParams.request, rxRequestParams.connectionTimeout, rxRequestParams.readTimeout);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Holds one rxSendRequest call's request and its two timeouts.
     */
    private static class RxRequestExecParams {
        Request request;
        int connectionTimeout;
        int readTimeout;

        RxRequestExecParams(Request request, int connectionTimeout, int readTimeout) {
            this.request = request;
            this.connectionTimeout = connectionTimeout;
            this.readTimeout = readTimeout;
        }

        static RxRequestExecParams create(Request request, int connectionTimeout, int readTimeout) {
            return new RxRequestExecParams(request, connectionTimeout, readTimeout);
        }
    }
}
