/*
 * Tests the static image helpers on JPEGs written to a temporary folder. A single-colour picture
 * checks the contrast change per channel, and a large picture checks the resize. A missing file
 * gives null or false.
 */
package com.renvedex.oxtags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OxImageProcessingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the folder, not the file, because the helpers take the folder and the file name
     * separately.
     */
    private String writeJpeg(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return folder.getRoot().getAbsolutePath();
    }

    private static void assertRgb(int r, int g, int b, int pixel) {
        // A tolerance of 6 per channel absorbs JPEG colour loss.
        assertEquals(r, (pixel >> 16) & 0xFF, 6);
        assertEquals(g, (pixel >> 8) & 0xFF, 6);
        assertEquals(b, pixel & 0xFF, 6);
    }

    @Test
    public void contrastStretchesEachChannelAroundMidGrey() throws Exception {
        String dir = writeJpeg("page.jpg", 40, 30, 0xFF604020);
        // 100 leaves the channels as they are. At 200, red 0x60 = 96 becomes 128 + (96 − 128) × 2
        // = 64 = 0x40, green 64 becomes 0 and blue goes below 0 and is clipped.
        assertRgb(0x60, 0x40, 0x20, OxImageProcessing.LoadImageAndChangeContrast(dir, "page.jpg", (short) 100).getPixel(20, 15));
        // 128 + (c - 128) * 2, clipped at 0
        assertRgb(0x40, 0x00, 0x00, OxImageProcessing.LoadImageAndChangeContrast(dir, "page.jpg", (short) 200).getPixel(20, 15));
        assertNull(OxImageProcessing.LoadImageAndChangeContrast(dir, "missing.jpg", (short) 100));
    }

    @Test
    public void resizeBringsTheLongerSideTo2560() throws Exception {
        String dir = writeJpeg("big.jpg", 3000, 1500, 0xFF808080);
        // 3000x1500 becomes 2560 by 1500 × 2560 / 3000 = 1280, and the file is overwritten in
        // place.
        assertTrue(OxImageProcessing.ResizeAndCompressImage(dir, "big.jpg", (short) 80));
        Bitmap resized = BitmapFactory.decodeFile(dir + "/big.jpg");
        assertEquals(2560, resized.getWidth());
        assertEquals(1280, resized.getHeight());
        assertFalse(OxImageProcessing.ResizeAndCompressImage(dir, "missing.jpg", (short) 80));
    }
}
