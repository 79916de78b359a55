/*
 * Checks the string cutting helpers: the any-of forms cut at the earliest listed character, the
 * substring form skips past its separator, and no match returns the input unchanged.
 */
package com.king.galrovik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title rules the web dialog rests on. */
public class StringUtilsTest {
    @Test
    public void fromAndToTheEarliestListedCharacterOrTheWholeString() {
        // '=' at index 1 comes before '&' at index 3, so the cut lands there whatever the list
        // order.
        assertEquals("=b&c", StringUtils.fromFirstOccurenceOfAny("a=b&c", "&="));
        assertEquals("-ab-c", StringUtils.fromFirstOccurenceOfAny("-ab-c", "-"));
        assertEquals("Plain", StringUtils.fromFirstOccurenceOfAny("Plain", "–\n-|."));
        assertEquals("a.b", StringUtils.toFirstOccurenceOfAny("a.b/x?y", "/#?"));
        assertEquals("a.b:80", StringUtils.toFirstOccurenceOfAny("a.b:80", "/#?"));
        assertEquals("a.b/x", StringUtils.fromFirstOccurenceOf("http://a.b/x", "://"));
        assertEquals("a.b", StringUtils.fromFirstOccurenceOf("a.b", "://"));
    }
}
