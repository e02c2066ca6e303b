/*
 * Serializable bean holding one recorded video's metadata: file path, title, date added, pixel
 * width and height, duration and file size, each with a plain getter and setter. Every field uses
 * a boxed type, so each starts as null until its setter is called. Callers that unbox a getter's
 * result, for example into a long, must handle that null case.
 */
package com.jalrito.screenrecorder.model;

import java.io.Serializable;

public class VideoRecord implements Serializable {
    private String path;
    private String title;
    private Long dateAdded;
    private Integer width;
    private Integer height;
    private Long duration;
    private Long fileSize;


    public Long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }


    public Integer getWidth() {
        return width;
    }


    public Long getDateAdded() {
        return dateAdded;
    }


    public Long getFileSize() {
        return fileSize;
    }


    public String getPath() {
        return path;
    }


    public Integer getHeight() {
        return height;
    }


    public void setDuration(Long duration) {
        this.duration = duration;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setWidth(Integer width) {
        this.width = width;
    }


    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }


    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }


    public void setPath(String path) {
        this.path = path;
    }


    public void setHeight(Integer height) {
        this.height = height;
    }
}
