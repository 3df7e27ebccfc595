/*
 * Writes two settings straight into the preferences file named by Config.PREFS_NAME and reads them
 * back through Config. An absent key gives an empty string or the default passed in, and list
 * renders every entry as "name=value" followed by a newline.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void settingsAreReadAfterTheApplicationSetsConfigUp() {
        // commit writes synchronously, so the values are in place before Config is read.
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.PREFS_NAME, 0).edit()
                .putString("terminal", "T-17").putString("currency", "RUB").commit();
        assertEquals("T-17", Config.get("terminal"));
        assertEquals("", Config.get("printer"));
        assertEquals("none", Config.get("printer", "none"));
        assertTrue(Config.list(), Config.list().contains("terminal=T-17\n") && Config.list().contains("currency=RUB\n"));
    }
}
