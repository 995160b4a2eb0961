/*
 * A mutable bean whose accessors store and return each profile field unchanged. Nothing here
 * decodes image, checks email or parses dob, so those stay as the server's text. Every field reads
 * null when the reply leaves it out.
 */
package com.quaribex.video.livechat.lite.model.MyAccountData;

/** The user's profile (Jackson 1.x); image is a percent-encoded URL. */
public class MyAccountValue {
    private String firstName;
    private String lastName;
    private String image;
    private String email;
    private String gender;
    private String bio;
    private String dob;
    /**
     * isGuest is a boxed Boolean, so it can be null. Unboxing it directly, for example in an if
     * condition, throws NullPointerException, so readers must check for null first.
     */
    private Boolean isGuest;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public Boolean getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(Boolean isGuest) {
        this.isGuest = isGuest;
    }
}
