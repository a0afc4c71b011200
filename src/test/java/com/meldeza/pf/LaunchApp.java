package com.meldeza.pf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeza.stub.sms.SmsStore;
import com.meldeza.stub.backup.BackupStub;
import com.meldeza.stub.web.WebStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does what a tap on the launcher icon does. Starts the manifest's launcher activity
 * and follows every activity the app starts; for each screen it prints the visible texts and
 * writes target/screens/NN-Name.png. The app's web server stand-in (stubs/) runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        WebStub web = WebStub.start(8585, new File("stubs/data"));
        com.icegreen.greenmail.util.GreenMail mail = SmtpStandIn.start();
        BuildSettings.BANK_SMS_XML_DOWNLOAD_URL = web.getSmsTemplateUrl();
        Robolectric.buildContentProvider(SmsStore.class).create("sms");
        BuildSettings.BACKUP_BASE_URL = BackupStub.start(new File("target/backup-stub"), "admin", "<password>").url();
        try {
            launchApp();
        } finally {
            web.stop();
            mail.stop();
        }
    }

    private void launchApp() throws Exception {
        Host host = new Host();
        host.launch();
        List<Activity> shown = new ArrayList<>();
        for (int screen = 1; screen <= 10; screen++) {
            if (screen > 1) {
                host.settle(1500, 60000);
            }
            Activity activity = host.current();
            if (activity == null || shown.contains(activity)) {
                break;
            }
            shown.add(activity);
            show(screen, activity);
        }
    }

    /** Prints the screen's visible texts and draws it to target/screens/NN-Name.png. */
    static void show(int number, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", number, activity.getClass().getSimpleName());
        System.out.println("== screen " + name);
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
