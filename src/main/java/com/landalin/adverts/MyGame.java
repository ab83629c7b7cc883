package com.landalin.adverts;

/**
 * One entry of the "more games" list: its icon file on the icons server, the name shown and the
 * package that the store opens.
 */
public class MyGame {
    /**
     * All three start null until assigned.
     */
    public String icon;
    public String name;
    public String link;
}
