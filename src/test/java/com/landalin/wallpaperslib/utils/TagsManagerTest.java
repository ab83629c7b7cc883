/*
 * Plain JUnit test of TagsManager. loadTags parses per-language tag arrays; getTagsForLanguage
 * returns an array or null; an unparsable string leaves the earlier tags in place.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;

public class TagsManagerTest {

    @Test
    public void givesTheTagsOfALanguageAndNullForAMissingOne() throws Exception {
        TagsManager tags = new TagsManager();
        tags.loadTags("{\"tags\":{\"en\":[\"cat\",\"kitten\"],\"ru\":[\"кот\"]}}");

        JSONArray en = tags.getTagsForLanguage("en");
        assertEquals(2, en.length());
        assertEquals("kitten", en.getString(1));
        assertNull(tags.getTagsForLanguage("de"));

        tags.loadTags("not json");
        assertEquals("кот", tags.getTagsForLanguage("ru").getString(0));
    }
}
