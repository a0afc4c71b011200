/*
 * Starts a web stub before each test and stops it after, then sends report requests through the
 * app's web-server client and checks which of them reach the stub's reqSimpleExcelReport.jsonl
 * inbox. A request sent under the configured public key must arrive; one sent under a freshly
 * generated key must fail with a 400 and never be written.
 */
package com.meldeza.sws;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.stub.web.WebStub;
import com.meldeza.sws.common.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A request encrypted with the app's public key (R.string.sync_server_public_key) is read by the
 * web server through its private key; one encrypted with another key is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedRequestTest {
    private WebStub web;

    @Before
    public void setUp() throws Exception {
        web = SetUpInstall.startWeb();
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
    }

    private static Request request(String email) {
        Request request = new Request("reqSimpleExcelReport");
        request.addRequestParameter("email", email);
        return request;
    }

    private String inbox() throws Exception {
        File file = new File(web.getInbox(), "reqSimpleExcelReport.jsonl");
        // A missing inbox file reads as empty text, so the final check passes rather than throws
        // when nothing was ever delivered.
        List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
        return String.join("\n", lines);
    }

    @Test
    public void appKeyRequestIsDecryptedOtherKeyIsRefused() throws Exception {
        WebClient client = App.getWebServerClient();
        client.setPublicKey(App.getInstance().getString(R.string.sync_server_public_key));
        // The nanoTime suffix keeps each address unique, so contains() cannot match a line left in
        // the inbox by an earlier run.
        String email = "key" + System.nanoTime() + "@home.example";
        assertTrue(client.rxSendRequest(request(email)).toBlocking().value().isSuccess());
        assertTrue(inbox().contains(email));

        WebClient other = App.getWebServerClient();
        // The client is given the public half of a newly generated key pair, which the stub's
        // private key does not match.
        other.setPublicKey(Encryption.generateKey().getPublic());
        String refused = "other" + System.nanoTime() + "@home.example";
        try {
            other.rxSendRequest(request(refused)).toBlocking().value();
            fail("a request under another key was read");
        } catch (RuntimeException e) {
            // The message is passed as the assertion text, so a failure shows what was actually
            // thrown.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Bad request 400"));
        }
        assertFalse(inbox().contains(refused));
    }
}
