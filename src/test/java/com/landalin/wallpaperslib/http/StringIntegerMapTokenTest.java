/*
 * Checks that StringIntegerMapToken's type lets Gson read a likes JSON object, mapping file name
 * to count, into a Map of String to Integer.
 */
package com.landalin.wallpaperslib.http;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.Map;
import org.junit.Test;

public class StringIntegerMapTokenTest {

    @Test
    public void aLikesFileReadsAsNameToCount() {
        Map<String, Integer> likes = new Gson().fromJson("{\"cat1.jpg\": 12, \"cat2.jpg\": 7}",
                new StringIntegerMapToken().getType());
        assertEquals(Integer.valueOf(12), likes.get("cat1.jpg"));
        assertEquals(Integer.valueOf(7), likes.get("cat2.jpg"));
    }
}
