package com.meldeza.stub.web;

import com.meldeza.sws.common.ContentType;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;
import com.meldeza.sws.server.Context;
import com.meldeza.sws.server.exception.BadRequestException;
import com.meldeza.sws.server.exec.AbsSocketProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Stand-in for the app's web server: answers one connection of the sws protocol (read, framed and
 * answered by AbsSocketProcessor) per method, doing each method's plain work. The context's
 * resource folder holds the data it answers from; every request it receives is appended, with the
 * time it came, to `<method>.jsonl` in the context's tmp folder (the inbox).
 */
public class WebStubProcessor extends AbsSocketProcessor {
    static final String RATES_FILE = "currency-rates.csv";
    static final String SMS_TEMPLATE_FILE = "banksmspatterns.xml";
    static final String UPD_SCRIPT_FILE = "upd-script.sql";

    private static final Object INBOX_LOCK = new Object();

    public WebStubProcessor(Socket socket) throws Exception {
        super(socket);
    }

    @Override
    public ServerResponse exec(Context context, Request request) throws Exception {
        File dataDir = new File(context.getResFolder());
        File inbox = new File(context.getTmpFolder());
        switch (request.getMethod()) {
            case "getCurrencyRates":
                return getCurrencyRates(dataDir, request);
            case "reqGenerateExpenses":
                // The monthly income, currency and persons come as one JSON parameter.
                require(request, "version", "reqParams");
                request.getJSONObj("reqParams");
                keep(inbox, request);
                return ServerResponse.SUCCESS;
            case "ratingMessage":
            case "userInterview":
            case "saveUserActionLog":
            case "reqSimpleExcelReport":
                keep(inbox, request);
                return ServerResponse.SUCCESS;
            case "reqPromo1":
                // A success would grant the user an unlimited trial: the stand-in never grants it.
                keep(inbox, request);
                return ServerResponse.reqExecutionError("Promo is not available");
            case "getSmsXmlUpdate":
                return getSmsXmlUpdate(dataDir);
            case "getUpdScript":
                keep(inbox, request);
                return getUpdScript(dataDir);
            default:
                return unknownMethod();
        }
    }

    private ServerResponse getCurrencyRates(File dataDir, Request request) throws Exception {
        require(request, "date", "curId");
        String date = request.getString("date");
        if (!date.matches("\\d{8}")) {
            throw new BadRequestException("date must be yyyyMMdd: " + date);
        }
        int curId = request.getInt("curId");
        JSONObject answer = CurrencyRates.answer(new File(dataDir, RATES_FILE), date, curId);
        return ServerResponse.fromJSON(answer);
    }

    private static void require(Request request, String... names) throws Exception {
        for (String name : names) {
            if (request.getString(name, null) == null) {
                throw new BadRequestException(request.getMethod() + ": no parameter " + name);
            }
        }
    }

    /**
     * Time the served SMS template file last changed, as the client parses it: yyyy/MM/dd HH:mm in
     * the server's zone, Asia/Yekaterinburg.
     */
    private ServerResponse getSmsXmlUpdate(File dataDir) {
        File template = new File(dataDir, SMS_TEMPLATE_FILE);
        if (!template.isFile()) {
            return ServerResponse.reqExecutionError("No SMS template file");
        }
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        return new ServerResponse(ServerResponse.OK, ContentType.TEXT, df.format(new Date(template.lastModified())));
    }

    /**
     * The update script kept in the data folder, none if there is no file. The client reads one
     * line and splits it at ';', so the lines are joined with spaces.
     */
    private ServerResponse getUpdScript(File dataDir) throws Exception {
        File script = new File(dataDir, UPD_SCRIPT_FILE);
        StringBuilder sb = new StringBuilder();
        if (script.isFile()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("--")) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(line);
                }
            }
        }
        return new ServerResponse(ServerResponse.OK, ContentType.TEXT, sb.toString());
    }

    /** Appends the request, with the time it came, as one JSON line to the method's inbox file. */
    private static void keep(File inbox, Request request) throws Exception {
        JSONObject record = request.toJSON();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        record.put("received", df.format(new Date()));
        synchronized (INBOX_LOCK) {
            if (!inbox.isDirectory() && !inbox.mkdirs()) {
                throw new IllegalStateException("Cannot create inbox " + inbox);
            }
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(inbox, request.getMethod() + ".jsonl"), true), StandardCharsets.UTF_8)) {
                writer.write(record.toString());
                writer.write('\n');
            }
        }
    }
}
