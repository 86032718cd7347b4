/*
 * Runs imageProcessingImpl with a temporary folder as home. Setup creates tmp and the cache,
 * initialises the JSON and registers one handler both as the camera handler and as the session
 * handler. Each message is stored as a string: "99 value/max" for progress, otherwise msg, then
 * nbdocument and docIndex joined without a space, then pageIndex, json and tmp. The tests follow
 * the camera path (save, search, frame, record, remove) and the session path (move, clean,
 * extract, restore, clean folders).
 */
package com.renvedex.oxtags.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvedex.oxtags.OxCameraActivity;
import com.renvedex.oxtags.OxThreadProcess;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps behind the host-package check, on a temporary folder as home. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String home;
    private final imageProcessingImpl worker = new imageProcessingImpl();
    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // For example, "10 20 0 …" reads as msg 10, nbdocument 2, docIndex 0 and pageIndex 0.
            messages.add(b.getShort("msg") == 99
                    ? "99 " + b.getShort("value") + "/" + b.getShort("max")
                    : b.getShort("msg") + " " + b.getShort("nbdocument") + b.getShort("docIndex") + " " + b.getShort("pageIndex")
                    + " " + b.getString("json") + " " + b.getString("tmp"));
        }
    };

    @Before
    public void homeWithCache() {
        // The cache is created inside tmp, which must exist first, and the JSON is initialised
        // before any picture is recorded.
        home = folder.getRoot().getAbsolutePath();
        new File(home, "tmp").mkdir();
        AppStorage.createCacheDirectory(home);
        imageProcessingImpl.initJSONPicture(home);
        OxCameraActivity.setHandler(handler);
        OxThreadProcess.InitOXSession(RuntimeEnvironment.getApplication(), handler);
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        return bitmap;
    }

    // as the camera screen keeps a found page
    private void keepPicture(short session, short index) {
        // These are the same three calls onPicture makes for a kept page: save, search, record.
        String file = imageProcessingImpl.saveBitmapInCache(picture(40, 60), true, (short) 90, home, index, false);
        assertTrue(worker.addPageSearchTags(home, file, true, true, false, false, false, false, false, (short) 90));
        assertTrue(imageProcessingImpl.saveJSONPicture(home, session));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraPhotoStepsSearchFrameAndKeepThePicture() throws Exception {
        String file = imageProcessingImpl.saveBitmapInCache(picture(60, 40), true, (short) 90, home, (short) 4, false);
        // Index 4 becomes a three-digit file number in the name.
        assertEquals("$file_004.jpg", file);
        assertTrue(worker.addPageSearchTags(home, file, true, true, false, false, true, false, false, (short) 90));
        // The progress messages are posted, so they appear only after the main looper idles: four
        // steps of 4.
        idle();
        assertEquals(Arrays.asList("99 1/4", "99 2/4", "99 3/4", "99 4/4"), messages);
        assertTrue(worker.IsFlashCardDetected());
        assertTrue(worker.IsRotateDetected());
        assertEquals(2, worker.CategoryDetected());

        Bitmap framed = imageProcessingImpl.loadFinalPhotoWithFrame(file, home, false);
        assertEquals(60, framed.getWidth());
        // The edge pixel is the white frame, and the centre keeps the grey 0x80 within JPEG
        // tolerance.
        assertEquals(0xFFFFFFFF, framed.getPixel(1, 20));
        assertEquals(0x80, (framed.getPixel(30, 20) >> 8) & 0xFF, 6);

        assertTrue(imageProcessingImpl.saveJSONPicture(home, (short) 5));
        // The record is written to tmp/cache/jsoncache.json under home.
        String json = new String(Files.readAllBytes(new File(home, "tmp/cache/jsoncache.json").toPath()));
        assertTrue(json, json.contains("{\"session\":5,\"file\":\"$file_004.jpg\"}"));

        // a page taken back: its picture goes, and nothing is left to keep
        assertTrue(imageProcessingImpl.removePageSearchTags(home));
        assertFalse(new File(home, "tmp/cache/" + file).exists());
        assertFalse(imageProcessingImpl.saveJSONPicture(home, (short) 5));
        assertFalse(worker.addPageSearchTags(home, file, true, true, false, false, false, false, false, (short) 90));
    }

    // ProcessThread's steps
    private void processSession(short session) {
        // Idling and clearing first drops the progress messages from keepPicture.
        idle();
        messages.clear();
        assertTrue(worker.MovePicturesInTmp(home, session));
        imageProcessingImpl.cleanCacheFolder(home);
        assertTrue(worker.ExtractPagesAndEventsUpdateJSONDocument(home, session, (short) 90, "fr"));
        idle();
    }

    @Test
    public void sessionPicturesBecomePagesWithProgressMessages() throws Exception {
        // Files 0 and 2 belong to session 3 and file 1 to session 4. Only session 3's files move
        // to tmp, and cleaning the cache then removes file 1.
        keepPicture((short) 3, (short) 0);
        keepPicture((short) 4, (short) 1);
        keepPicture((short) 3, (short) 2);
        // The output folder for session 3, where the pages and the JSON are written.
        new File(home, "tmp/cache3").mkdir();
        processSession((short) 3);

        // One 10 message announces two documents. Each document then gives a page message and a -1
        // message naming the JSON.
        assertEquals(Arrays.asList("10 20 0 oxfordtagsinit.json tmp/cache3",
                "20 01 1  tmp/cache3", "20 01 -1 oxfordtags.json tmp/cache3",
                "20 02 1  tmp/cache3", "20 02 -1 oxfordtags.json tmp/cache3"), messages);
        assertTrue(new File(home, "tmp/$file_000.jpg").exists());
        assertTrue(new File(home, "tmp/$file_002.jpg").exists());
        assertFalse(new File(home, "tmp/$file_001.jpg").exists());
        assertNotNull(BitmapFactory.decodeFile(home + "/tmp/cache3/page_2.jpg"));
        String json = new String(Files.readAllBytes(new File(home, "tmp/cache3/oxfordtags.json").toPath()));
        assertTrue(json, json.contains("\"language\":\"fr\"") && json.contains("\"page\":\"page_2.jpg\""));
        assertTrue(imageProcessingImpl.IsCacheFolderEmpty(home));

        // a session with no picture left: nothing to move or extract
        assertFalse(worker.MovePicturesInTmp(home, (short) 4));
        // Session 6 never had pictures, so nothing is extracted.
        assertFalse(worker.ExtractPagesAndEventsUpdateJSONDocument(home, (short) 6, (short) 90, "fr"));
    }

    @Test
    public void processedSessionIsRestoredFromItsJson() {
        keepPicture((short) 3, (short) 0);
        processSession((short) 3);
        messages.clear();

        // Restores from the JSON written by processing; one kept picture gives one document.
        assertTrue(worker.RestorePagesUpdateJSONDocument(home, (short) 3, (short) 90, "fr"));
        idle();
        assertEquals(Arrays.asList("20 01 1  tmp/cache3", "20 01 -1 oxfordtags.json tmp/cache3"), messages);
        // Session 7 was never processed.
        assertFalse(worker.RestorePagesUpdateJSONDocument(home, (short) 7, (short) 90, "fr"));
    }

    @Test
    public void cleaningEmptiesTheCacheAndKeepsSubfolders() throws Exception {
        keepPicture((short) 3, (short) 0);
        assertFalse(imageProcessingImpl.IsCacheFolderEmpty(home));
        imageProcessingImpl.cleanCacheFolder(home);
        assertTrue(imageProcessingImpl.IsCacheFolderEmpty(home));

        File session = new File(home, "tmp/cache12");
        new File(session, "keep").mkdirs();
        assertTrue(new File(session, "page_1.jpg").createNewFile());
        // Files in the session folder are deleted and the subfolder "keep" stays.
        imageProcessingImpl.removeCacheXXXXFolder(home, (short) 12, false);
        assertEquals(Arrays.asList("keep"), Arrays.asList(session.list()));
    }
}
