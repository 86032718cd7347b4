/*
 * Tests the static handwriting-word dictionary, and checks that the session calls fail for a
 * package without a home folder.
 */
package com.renvedex.oxtags;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OxThreadProcessTest {
    @Test
    public void dictionaryKeepsEachWordOnceUpTo500() {
        // The dictionary is static, so it is cleared first to keep earlier tests from affecting
        // the counts.
        OxThreadProcess.CleanHWRDictionnary();
        // The return value is the dictionary size, so adding a duplicate leaves it at 1.
        assertEquals(1, OxThreadProcess.AddWordInHWRDictionnary("chat"));
        assertEquals(1, OxThreadProcess.AddWordInHWRDictionnary("chat"));
        assertTrue(OxThreadProcess.IsWordInHWRDictionnary("chat"));
        assertFalse(OxThreadProcess.IsWordInHWRDictionnary("cha"));

        // Words 2 to 499 add 498 entries, giving 499; "last" makes 500, and any further word
        // returns -1 and is not stored.
        for (int i = 2; i < 500; i++)
            OxThreadProcess.AddWordInHWRDictionnary("word" + i);
        assertEquals(500, OxThreadProcess.AddWordInHWRDictionnary("last"));
        assertEquals(-1, OxThreadProcess.AddWordInHWRDictionnary("full"));
        assertFalse(OxThreadProcess.IsWordInHWRDictionnary("full"));

        OxThreadProcess.CleanHWRDictionnary();
        assertFalse(OxThreadProcess.IsWordInHWRDictionnary("chat"));
    }

    @Test
    public void sessionCallsRefuseThisPackageAndLeaveItsFilesAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A session cache folder holding a page, used to show that the refused calls leave it in
        // place.
        File cache3 = new File(context.getExternalFilesDir(null), "tmp/cache3");
        cache3.mkdirs();
        File page = new File(cache3, "page_1.jpg");
        assertTrue(page.createNewFile());

        assertFalse(new OxThreadProcess().processOXSession((short) 3, "fr", context));
        assertFalse(new OxThreadProcess().restoreOXSession((short) 3, context));
        assertFalse(OxThreadProcess.cleanOneOXSession((short) 3, context));
        assertTrue(page.exists());
    }
}
