/*
 * Data holder for one book. Gson fills every field from the JSON key named in its annotation, and
 * the constructor fills the six fields a caller supplies when it builds a book itself. On such a
 * book, bid, coverUrl and numberOfChapters stay at 0 or null until a setter or Gson sets them.
 * Serializable lets a book be put into a Bundle.
 */
package com.solvimex.cwdb.entity.book;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A book. types is a comma-separated list of book type ids, for example "2,5".
 */
@SuppressWarnings("unused")
public class Book implements Serializable {

    /**
     * bid is 0 on a book built through the constructor, since only Gson or setBid sets it.
     */
    @SerializedName("bid")
    private int bid;
    @SerializedName("wid")
    private int wid;
    @SerializedName("name")
    private String name;
    @SerializedName("authors")
    private String authors;
    @SerializedName("types")
    private String types;
    /**
     * year is kept as the text the server sends and is never parsed to a number here.
     */
    @SerializedName("year")
    private String year;
    @SerializedName("summary")
    private String summary;
    /**
     * cover_url, like number_of_chapters, is not a constructor parameter, so it is null on a
     * locally built book.
     */
    @SerializedName("cover_url")
    private String coverUrl;
    @SerializedName("number_of_chapters")
    private int numberOfChapters;

    /**
     * Each of the six parameters maps one to one onto the field of the same name; types must
     * already be in the comma-separated id form.
     */
    public Book(int wid, String name, String authors, String types, String year, String summary) {
        this.wid = wid;
        this.name = name;
        this.authors = authors;
        this.types = types;
        this.year = year;
        this.summary = summary;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getWid() {
        return wid;
    }

    public void setWid(int wid) {
        this.wid = wid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getNumberOfChapters() {
        return numberOfChapters;
    }

    public void setNumberOfChapters(int numberOfChapters) {
        this.numberOfChapters = numberOfChapters;
    }
}
