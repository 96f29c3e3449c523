package com.bradedex.xz_cidao.module;

/** A gift waiting for the user, from the login answer's user_gift_list. */
public class UserGift {
    public int id;
    public String name;
    public String info;
    public String customInfo;

    public UserGift(int id, String name, String info, String customInfo) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.customInfo = customInfo;
    }
}
