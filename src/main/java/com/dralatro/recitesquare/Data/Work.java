/*
 * Holds one recitation as the play screen needs it: the ids of the work and the poem, and the
 * reciter's uid, platform, name, avatar, grade and place. It also holds the audio link, the like
 * count and whether the work is liked. It is Serializable, so it can travel in intents and
 * bundles.
 */
package com.dralatro.recitesquare.Data;

import java.io.Serializable;

/**
 * A child's recitation of a poem, as the play screen shows it.
 */
public class Work implements Serializable {
    private int work_id;
    private int resource_id;
    /**
     * Boxed Integer, so a missing uid reads as null rather than 0. Unboxing getUid's result
     * without a null check throws.
     */
    private Integer uid;
    private String platform;
    private String realname;
    private String avatar;
    private String grade;
    private String province;
    private String city;
    private String audio_href;
    /**
     * like is the count and liked is the flag. Both have setters, so they can change after
     * loading.
     */
    private int like;
    private boolean liked;

    public int getWork_id() {
        return work_id;
    }

    public int getResource_id() {
        return resource_id;
    }

    public Integer getUid() {
        return uid;
    }

    public String getPlatform() {
        return platform;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAudio_href() {
        return audio_href;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
