/*
 * Checks that EmailComposerService builds mail intents and saves pictures from the running game.
 * It writes screenshots and files into the public pictures folder on its own threads, so each test
 * waits on the main looper for the chooser or the media scanner. start resets the media scanner,
 * mounts external storage and builds MainActivity before the service is fetched, so the service
 * works with that activity. picture reduces a saved image to its size and a check of its middle
 * colour.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EmailComposerServiceTest {

    private MainActivity game;
    private EmailComposerService mail;
    private File pictures;

    @Before
    public void start() {
        NativeGame.reset();
        // The scanner's saved paths are static and would otherwise carry over from earlier tests.
        ShadowMediaScannerConnection.reset();
        // Storage starts writable; some tests switch it to read-only to show nothing is attached
        // or saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        mail = DI.getRootInjector().getInstance(EmailComposerService.class);
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    // Runs the main looper until the condition holds (the service works on its own threads)
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // assertTrue fails the test if the condition does not hold within 5000 ms.
        assertTrue(StartApp.runUntil(condition, 5000));
    }

    // The mail the chooser was asked to send
    private Intent sentMail() throws InterruptedException {
        // getNextStartedActivity consumes the intent, so a second sentMail call sees the next mail
        // and not this one.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is wrapped in a chooser intent and carried as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // "WxH" of a picture file, and whether its middle shows the game's colour (255, 236, 179)
    private static String picture(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The colour matches when the summed channel distance is under 12; for example (250, 236,
        // 179) gives 5 and passes.
        boolean game = Math.abs(Color.red(middle) - 255) + Math.abs(Color.green(middle) - 236) + Math.abs(Color.blue(middle) - 179) < 12;
        return bitmap.getWidth() + "x" + bitmap.getHeight() + (game ? " game" : "");
    }

    @Test
    public void mailsAScreenshotOfTheGame() throws Exception {
        // the lower left quarter of the 320x470 screen
        mail.sendMail("parent@example.org", "Our baby", "<b>Look</b>", "", 0, 50, 50, 50, true);
        Intent sent = sentMail();
        // The type is text/html, yet the body's tags are gone from its string form.
        assertEquals("text/html [parent@example.org] Our baby Look", sent.getType() + " " + Arrays.toString(sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
                + " " + sent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + sent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is saved under a fixed name in the public pictures folder.
        assertEquals(new File(pictures, "PrivoTecScreenShot.jpg").getPath(), stream.getPath());
        assertEquals("160x235 game", picture(new File(stream.getPath())));
    }

    @Test
    public void mailsAnAttachmentOrJustTheText() throws Exception {
        File photo = new File(game.getCacheDir(), "photo.png");
        // Builds a solid blue 40x30 PNG to attach.
        int[] pixels = new int[40 * 30];
        Arrays.fill(pixels, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(pixels, 40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mail.sendMail("parent@example.org", "Photo", "", photo.getPath(), 0, 0, 0, 0, false);
        assertEquals(Uri.fromFile(photo), sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
        // sent as JPEG
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // The attached file is rewritten in place; its first two bytes are FF D8, the JPEG
        // start-of-image marker.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF));

        // a file that is no picture goes as it is
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(game.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), new byte[] {1, 2, 3});
        mail.sendMail("parent@example.org", "Notes", "", notes.getPath(), 0, 0, 0, 0, false);
        assertEquals(Uri.fromFile(notes), sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(3, notes.length());

        // A missing attachment still sends the mail, only without a stream.
        mail.sendMail("parent@example.org", "Photo", "", new File(game.getCacheDir(), "none.png").getPath(), 0, 0, 0, 0, false);
        assertNull(sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
        // With read-only storage the screenshot cannot be written, so the mail has no stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        mail.sendMail("parent@example.org", "Our baby", "", null, 0, 0, 100, 100, true);
        assertNull(sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savesToTheGallery() throws Exception {
        // 20% of 320 is 64 and 20% of 470 is 94.
        mail.saveToPhotoGallery(0, 50, 20, 20);
        await(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        File shot = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(pictures, shot.getParentFile());
        // Eight digits, a dash, then six digits: the name is built from the time down to the
        // second.
        assertTrue(shot.getName().matches("\\d{8}-\\d{6}\\.jpg"));
        assertEquals("64x94 game", picture(shot));

        File photo = new File(game.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The file is moved, not copied, so the source is gone afterwards.
        mail.saveToPhotoGallery(photo.getPath());
        assertFalse(photo.exists());
        // named by the second, as the screenshot: within the same second it takes its place
        File moved = new File(ShadowMediaScannerConnection.getSavedPaths().stream().reduce((a, b) -> a.equals(shot.getPath()) ? b : a).get());
        assertEquals(pictures + " 3", moved.getParent() + " " + moved.length());

        assertTrue(mail.canSave());
        // Gives the named file's text, which includes the store entry; an unknown name gives null.
        assertTrue(mail.getHTMLContents("config.json").contains("\"store\": \"google\""));
        assertNull(mail.getHTMLContents("none.html"));
        // canSave follows the storage state: it is false once storage is read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(mail.canSave());
    }
}
