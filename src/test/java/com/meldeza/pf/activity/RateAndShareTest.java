/*
 * Tests rating the app from the drawer and the "SendInvite" share, once the rule's running host
 * has settled and its first dialog is dismissed. Five stars ask the system for the store page,
 * while two stars open a message field whose text goes to the web stub; both paths store today as
 * the rating date. Requests to other apps are taken from the application shadow's started-activity
 * queue, and the web request is read back from the stub's inbox file, one JSON request per line.
 */
package com.meldeza.pf.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.RateAppPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.feedback.EvaluateAppDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.stub.web.WebStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating the app (drawer → Rate the app) and sharing it with friends (the "SendInvite" event). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RateAndShareTest {
    /**
     * The page both the five-star path and the invite share are expected to carry.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.meldeza.pf";

    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private final Application application = RuntimeEnvironment.getApplication();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        wp.pass(1000);
        wp.click(R.id.btn_ok);
    }

    private void openRating() {
        wp.menu(R.id.menu_item_feedback_rate);
        // The rating item must open EvaluateAppDialog; later steps find the stars and the message
        // field in wp.dialog().
        assertTrue(wp.dialog() instanceof EvaluateAppDialog);
    }

    /**
     * The screen of another app that the app has asked for; only the main thread has run since,
     * as the host opens none of another app's screens.
     */
    private Intent otherAppAsked(long ms) {
        // Only main-looper time is advanced, 300 ms after a star click; the next started intent is
        // then taken off the queue and must exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        openRating();
        // Five stars lead to the store at once, without the OK press the two-star path needs.
        wp.dialog().findViewById(R.id.star5).performClick();
        Intent store = otherAppAsked(300);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE_PAGE), store.getData());
        // The rating date is set to today even though the user leaves for the store.
        assertEquals(Date.today(), new RateAppPlugin(controller).getUserRatingDate());
    }

    @Test
    public void twoStarsSendTheMessageToTheWebServer() throws Exception {
        openRating();
        // With two stars, OK reveals the message field in the same dialog, and a second OK sends
        // the message.
        wp.click(R.id.star2);
        wp.click(R.id.btn_ok);
        EditText message = wp.dialog().findViewById(R.id.message);
        assertTrue(message.isShown());
        message.setText("More reports, please");
        wp.click(R.id.btn_ok);

        // The stub appends each request to ratingMessage.jsonl in its default inbox; lines are
        // matched by this install's user id, so requests from other runs do not count.
        File inbox = new File(WebStub.DEFAULT_INBOX, "ratingMessage.jsonl");
        String uuid = controller.getUserUid();
        // Polls the inbox file until a line with the user's id appears, up to 20 s.
        wp.until(() -> received(inbox, uuid) != null, 20000);
        String request = received(inbox, uuid).toString();
        // A substring check on the JSON text: it must name "rate", carry "2" as a quoted string
        // and hold the typed message.
        assertTrue(request, request.contains("\"rate\"") && request.contains("\"2\"")
                && request.contains("More reports, please"));
        assertEquals(Date.today(), new RateAppPlugin(controller).getUserRatingDate());
    }

    /** The last request in the inbox file that carries the user's id, or null. */
    private static JSONObject received(File inbox, String uuid) {
        try {
            // A missing file means nothing has arrived yet, so the poll keeps waiting.
            if (!inbox.isFile()) {
                return null;
            }
            List<String> lines = Files.readAllLines(inbox.toPath());
            // Scans from the end so the newest matching request wins; with two lines for the same
            // id, the later one is parsed.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains(uuid)) {
                    return new JSONObject(lines.get(i));
                }
            }
            return null;
        } catch (Exception e) {
            // Read or parse failures are rethrown unchecked, so the polling lambda can call this
            // method without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void sendInviteSharesTheStorePage() {
        // a messenger on the phone takes shared text
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.example.messenger";
        messenger.activityInfo.name = "com.example.messenger.ShareActivity";
        // Registering a text/plain SEND handler gives the chooser a target; the test checks the
        // chooser intent, not the messenger.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);

        // as the feed's share message sends it
        AppBus.send(BusEvent.obtain("SendInvite"));
        // 100 ms of main-looper time is enough for the bus event to reach the share code and start
        // the chooser.
        Intent chooser = otherAppAsked(100);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is exactly the store URL, and the chooser title comes from the
        // share_send_chooser string.
        assertEquals(STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(application.getString(R.string.share_send_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
    }
}
