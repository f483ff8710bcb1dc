package com.artifex.mupdfdemo;

/**
 * Stand-in for MuPDF's outline entry (see MuPDFCore): depth, title and 0-based page.
 */
public class OutlineItem {
    public final int level;
    public final String title;
    public final int page;

    OutlineItem(int level, String title, int page) {
        this.level = level;
        this.title = title;
        this.page = page;
    }
}
