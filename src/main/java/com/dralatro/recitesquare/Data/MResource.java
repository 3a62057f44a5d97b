package com.dralatro.recitesquare.Data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A poem to recite. The content keeps its markers: '#' separates rows, '@' sound segments.
 * Built from the server's resources, and from works, whose JSON names the poem resource_id and
 * resource_title.
 */
public class MResource implements Serializable {
    /**
     * Reads "id" or "resource_id", so one class serves both resources and works; Gson writes "id".
     */
    @SerializedName(value = "id", alternate = {"resource_id"})
    private int id;
    /**
     * Reads "title" or "resource_title" in the same way.
     */
    @SerializedName(value = "title", alternate = {"resource_title"})
    private String title;
    private String author;
    private String content;
    private String cover_l;
    private String reading;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCover_l(String cover_l) {
        this.cover_l = cover_l;
    }

    public String getReading() {
        return reading;
    }

    public void setReading(String reading) {
        this.reading = reading;
    }
}
