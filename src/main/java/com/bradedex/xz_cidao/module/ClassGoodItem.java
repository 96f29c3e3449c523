package com.bradedex.xz_cidao.module;

/** One open class of a class good, from get_class_good_info's class_info. */
public class ClassGoodItem {
    public String key;
    public String name;
    public String price;
    public int num;
    public int limit;
    public String stat;
    public String openDate;

    public ClassGoodItem(String key, String name, String price, int num, int limit, String stat, String openDate) {
        this.key = key;
        this.name = name;
        this.price = price;
        this.num = num;
        this.limit = limit;
        this.stat = stat;
        this.openDate = openDate;
    }

    /** The class has as many members as it takes. */
    public boolean isFull() {
        return num >= limit;
    }
}
