/*
 * Holds one dash-cam file record. The same fields are filled by parsing the page's JSON and by
 * greenDAO reading INFO rows, and the whole object is passed between screens by serialization.
 */
package cn.com.alnevex.kaicheng.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

import java.io.Serializable;

/**
 * One file on the car's dash-cam, as the page lists it (JSON keys fileName, filePath,
 * thumbnailPath, createTime, fileSize "<n>KB", fileType), and as a downloaded row in greenDAO's
 * INFO table. It travels between screens as the Serializable extra "info".
 */
@Entity
public class Info implements Serializable {
    /**
     * A fixed version keeps an Info serialized before a change readable after it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the row is inserted, when greenDAO assigns the next autoincrement value.
     */
    @Id(autoincrement = true)
    private Long id;
    private String fileName;
    private String filePath;
    private String thumbnailPath;
    private String createTime;
    /**
     * This is text as the page sends it, such as "512KB", not a number.
     */
    private String fileSize;
    private int fileType;

    /**
     * Sets every column at once, including id, when a stored row is turned back into an object.
     */
    public Info(Long id, String fileName, String filePath, String thumbnailPath, String createTime,
            String fileSize, int fileType) {
        this.id = id;
        this.fileName = fileName;
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
        this.createTime = createTime;
        this.fileSize = fileSize;
        this.fileType = fileType;
    }

    /**
     * Lets the JSON parser and greenDAO create an empty Info and then fill its fields.
     */
    public Info() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileType() {
        return this.fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
