/*
 * A mutable bean: each setter stores its argument as given and each getter returns it, with no
 * checks or copying. Numeric fields are boxed, so a missing key reads as null, and unboxing it, as
 * in int a = getAge(), throws NullPointerException. exclusive and following are primitive and read
 * false instead.
 */
package com.quaribex.video.livechat.lite.model.MyProfileData;

import java.util.List;

/** Another user's profile as the profile request returns it (Jackson bean). */
public class MyProfileBean {
    private Integer userId;
    private String firstName;
    private Integer age;
    private String gender;
    private Integer video;
    private Float feedbackScore;
    private List<String> interest;
    private String aboutMe;
    private String caution;
    private String countryCode;
    private Integer onlineStatus;
    /**
     * isLive is an Integer, not a boolean. Nothing here decodes its values, and getIsLive returns
     * it as is.
     */
    private Integer isLive;
    /**
     * An exclusive profile is the kind that CHPreferenceManager.isVip says VIP users may see.
     */
    private boolean exclusive;
    private boolean following;
    /**
     * imageAry and imageUrl are separate fields, and neither is derived from the other here.
     */
    private List<String> imageAry;
    private String imageUrl;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Integer getVideo() {
        return video;
    }

    public void setVideo(Integer video) {
        this.video = video;
    }

    public Float getFeedbackScore() {
        return feedbackScore;
    }

    public void setFeedbackScore(Float feedbackScore) {
        this.feedbackScore = feedbackScore;
    }

    public List<String> getInterest() {
        return interest;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getInterest.
     * setImageAry does the same.
     */
    public void setInterest(List<String> interest) {
        this.interest = interest;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getCaution() {
        return caution;
    }

    public void setCaution(String caution) {
        this.caution = caution;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(Integer onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public Integer getIsLive() {
        return isLive;
    }

    public void setIsLive(Integer isLive) {
        this.isLive = isLive;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public List<String> getImageAry() {
        return imageAry;
    }

    public void setImageAry(List<String> imageAry) {
        this.imageAry = imageAry;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
