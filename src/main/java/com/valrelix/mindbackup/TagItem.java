/*
 * Pairs a tag string with a count.
 */
package com.valrelix.mindbackup;

public class TagItem {
    public String tag;
    public long count;
    public TagItem(String tag, long count) {
        this.tag = tag;
        this.count = count;
    }
}
