/*
 * Pins StringUtil's behavior through return values: encryption round trips and key mismatch, comma
 * and custom-separator list handling, and the account input checks.
 */
package app.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void encryptedValuesOpenOnlyWithTheirKey() {
        String encrypted = StringUtil.encrypt("max@example.at", "key-1");
        assertNotEquals("max@example.at", encrypted);
        // Two encryptions of the same text with the same key differ, so equal plain values cannot
        // be found by comparing encrypted ones.
        assertNotEquals(encrypted, StringUtil.encrypt("max@example.at", "key-1"));
        assertEquals("max@example.at", StringUtil.decrypt(encrypted, "key-1"));
        // A wrong key yields null, not an exception or garbled text.
        assertNull(StringUtil.decrypt(encrypted, "key-2"));
        // A preference never written reads as "", which must mean "no value".
        assertNull(StringUtil.decrypt("", "key-1"));
        // An encrypted empty value still decrypts to empty, unlike the never-written case above,
        // which gives null.
        assertEquals("", StringUtil.decrypt(StringUtil.encrypt("", "key-1"), "key-1"));
    }

    @Test
    public void listsSplitAndJoinByComma() {
        assertArrayEquals(new String[0], StringUtil.split(""));
        assertArrayEquals(new String[0], StringUtil.split(null, ";"));
        // Only the given separator splits, so the commas inside each item stay.
        assertArrayEquals(new String[] {"1:a,b", "2:c"}, StringUtil.split("1:a,b;2:c", ";"));
        assertEquals("602,100", StringUtil.join(Arrays.asList(602, 100), ","));
        // Joining with the default separator and splitting by comma round-trips the list and keeps
        // the space in "b c".
        assertEquals(Arrays.asList("a", "b c"), StringUtil.splitByComma(StringUtil.join(Arrays.asList("a", "b c"))));
        assertTrue(StringUtil.splitByComma("").isEmpty());
        // A null list joins to null, not to an empty string.
        assertNull(StringUtil.join(null));
    }

    @Test
    public void accountInputRules() {
        assertTrue(StringUtil.isValidEmail("max.muster@example.at"));
        assertFalse(StringUtil.isValidEmail("max.muster@example"));
        assertFalse(StringUtil.isValidEmail("max muster@example.at"));
        assertFalse(StringUtil.isValidEmail(null));
        // The password length check accepts six characters but not five.
        assertFalse(StringUtil.isValidPasswordLength("12345"));
        assertTrue(StringUtil.isValidPasswordLength("123456"));
        // Fixes encode's output for one known input.
        assertEquals("Z2VoZWlt", StringUtil.encode("geheim"));
        assertTrue(StringUtil.isBlank("  "));
        assertFalse(StringUtil.hasText(null));
    }
}
