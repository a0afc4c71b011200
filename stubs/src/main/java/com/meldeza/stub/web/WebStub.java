package com.meldeza.stub.web;

import com.meldeza.sws.server.Context;
import com.meldeza.sws.server.WebServer;
import com.meldeza.sws.server.WebServerListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the app's web server (R.string.web_server_url : R.integer.web_server_port): the
 * project's own com.meldeza.sws.server.WebServer running WebStubProcessor, which answers
 * getCurrencyRates from dataDir/currency-rates.csv and keeps what the other methods receive in
 * the inbox folder. It also serves the bank SMS template file dataDir/banksmspatterns.xml over
 * http on 127.0.0.1 at {@link #getSmsTemplateUrl()}.
 *
 * <pre>
 * WebStub web = WebStub.start(8585, new File("stubs/data"));
 * ...
 * web.stop();
 * </pre>
 */
public final class WebStub {
    /** Inbox of {@link #start(int, File)}, relative to the working directory. */
    public static final String DEFAULT_INBOX = "target/web-stub";
    /**
     * Optional: hex PKCS#8 RSA private key matching the public key the app encrypts requests with;
     * without it the stand-in reads only unencrypted requests.
     */
    public static final String PRIVATE_KEY_FILE = "web-server-private-key.hex";
    private static final String SMS_TEMPLATE_PATH = "/resource/" + WebStubProcessor.SMS_TEMPLATE_FILE;

    private final WebServer server;
    private final Thread thread;
    private final HttpServer fileServer;
    private final int port;
    private final File inbox;
    private final AtomicBoolean stopping;

    private WebStub(WebServer server, Thread thread, HttpServer fileServer, int port, File inbox,
                    AtomicBoolean stopping) {
        this.server = server;
        this.thread = thread;
        this.fileServer = fileServer;
        this.port = port;
        this.inbox = inbox;
        this.stopping = stopping;
    }

    public static WebStub start(int port, File dataDir) throws Exception {
        return start(port, dataDir, new File(DEFAULT_INBOX));
    }

    /**
     * Starts the server on port and returns once it listens.
     *
     * @param dataDir folder of currency-rates.csv (and, if present, banksmspatterns.xml,
     *                upd-script.sql, web-server-private-key.hex)
     * @param inbox   folder where each received request is appended to `<method>.jsonl`
     */
    public static WebStub start(int port, File dataDir, File inbox) throws Exception {
        Context context = new Context();
        context.setServerName("web-stub");
        context.setPort(port);
        context.setResFolder(dataDir.getAbsolutePath());
        context.setTmpFolder(inbox.getAbsolutePath());
        File keyFile = new File(dataDir, PRIVATE_KEY_FILE);
        if (keyFile.isFile()) {
            context.setPrivateKey(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
        }

        final WebServer server = new WebServer(context, WebStubProcessor.class);
        final CountDownLatch listening = new CountDownLatch(1);
        final AtomicReference<Throwable> startError = new AtomicReference<>();
        final AtomicBoolean stopping = new AtomicBoolean(false);
        server.setWebServerListener(new WebServerListener() {
            @Override
            public void onStart() {
                listening.countDown();
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onError(Throwable err) {
                // Before onStart the only error is a failed bind, after which start() returns.
                if (listening.getCount() > 0) {
                    startError.set(err);
                    listening.countDown();
                } else if (!stopping.get()) {
                    System.err.println("web stub: " + err);
                }
            }
        });
        Thread thread = new Thread(() -> {
            try {
                server.start();
            } catch (RuntimeException e) {
                if (startError.get() == null) {
                    startError.set(e);
                }
            }
        }, "web-stub-" + port);
        thread.setDaemon(true);
        thread.start();
        if (!listening.await(10, TimeUnit.SECONDS) || startError.get() != null) {
            thread.interrupt();
            throw new IllegalStateException("web stub: cannot listen on port " + port, startError.get());
        }

        HttpServer fileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final File template = new File(dataDir, WebStubProcessor.SMS_TEMPLATE_FILE);
        fileServer.createContext(SMS_TEMPLATE_PATH, exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().equals(SMS_TEMPLATE_PATH) || !template.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(template.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        fileServer.start();
        return new WebStub(server, thread, fileServer, port, inbox, stopping);
    }

    public int getPort() {
        return port;
    }

    public File getInbox() {
        return inbox;
    }

    /** Address of the bank SMS template file, for the app's download of it. */
    public String getSmsTemplateUrl() {
        return "http://127.0.0.1:" + fileServer.getAddress().getPort() + SMS_TEMPLATE_PATH;
    }

    /** Lets requests in progress finish, then frees the port. */
    public void stop() throws Exception {
        stopping.set(true);
        server.stop();
        thread.join(5000);
        fileServer.stop(0);
    }
}
