package com.landalin.wallpaperslib.data;

/**
 * One row of the quotes store: its id, the quote's text, the name it is signed with and its
 * category. MySQLite always passes true for the last argument, which nothing reads.
 */
public class Quote {
    public int id;
    public String quote_full;
    public String name;
    public int category;

    /**
     * stored is not kept, so it leaves no trace on the object.
     */
    public Quote(int id, String quote_full, String name, int category, boolean stored) {
        this.id = id;
        this.quote_full = quote_full;
        this.name = name;
        this.category = category;
    }
}
