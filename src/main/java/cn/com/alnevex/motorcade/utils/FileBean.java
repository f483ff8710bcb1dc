package cn.com.alnevex.motorcade.utils;

/**
 * One outline entry of a PDF manual as a tree bean: the tree adapter reads its fields id, pId and
 * label; page is the entry's page.
 */
public class FileBean {
    private int id;
    private int pId;
    private String label;
    private int page;

    public FileBean(int id, int pId, String label, int page) {
        this.id = id;
        this.pId = pId;
        this.label = label;
        this.page = page;
    }
}
