package com.king.galrovik;

import androidx.annotation.Keep;

@Keep
public class StringUtils {
    /**
     * Returns the text from the earliest listed character onward. A match at index 0 is ignored.
     * With no match at all, the whole string: "a=b&c" with "&=" gives "=b&c".
     */
    public static String fromFirstOccurenceOfAny(String string, String c)
    {
        int index = firstOccurenceOfAny(string, c);

        return index == string.length() ? string : string.substring(index);
    }

    /**
     * Returns the prefix before the earliest listed character. A match at index 0 is ignored. With
     * no match at all, the whole string: "a=b&c" with "&=" gives "a".
     */
    public static String toFirstOccurenceOfAny(String string, String c)
    {
        return string.substring(0, firstOccurenceOfAny(string, c));
    }

    /**
     * The index of the earliest listed character past index 0, or the string's length when none.
     */
    private static int firstOccurenceOfAny(String string, String c)
    {
        final char chars[] = c.toCharArray();

        int index = string.length();

        for(char ch : chars)
        {
            int pos = string.indexOf(ch);

            if(pos > 0) {
                index = Math.min(index, pos);
            }
        }

        return index;
    }

    /**
     * Returns the text after the first occurrence of str. A match at index 0 or no match returns
     * the whole string: "k=v" with "=" gives "v".
     */
    public static String fromFirstOccurenceOf(String string, String str) {
        int index = string.indexOf(str);

        if (index > 0) {
            index += str.length();
        } else {
            index = 0;
        }

        return string.substring(index);
    }
}
