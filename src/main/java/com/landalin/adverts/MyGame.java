package com.landalin.adverts;

/**
 * One entry of the "more games" list: its icon file on the icons server, the name shown and the
 * package that the store opens.
 */
public class MyGame {
    public String icon;
    public String name;
    public String link;

    public MyGame() {
    }

    public MyGame(String icon, String name, String link) {
        this.icon = icon;
        this.name = name;
        this.link = link;
    }
}
