/*
 * The parent account: one row of the parent table. loginPassword is the parent password the
 * password screens compare with; "0" means none is set yet.
 */
package com.ralnoro.iwawahome2.beans;

/**
 * Holds a parent account's fields as plain strings: the no-argument constructor leaves every field
 * null, and each setter stores its argument as given, with no trimming, checking or defaults. The
 * class compares neither password with anything itself, so the "0" rule for loginPassword lives
 * wholly with the code that reads it.
 */
public class Account {
    private String id;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String language;
    private String loginPassword;
    /**
     * Kept apart from loginPassword; nothing in this class links the two, and either may be null
     * when its column was never set.
     */
    private String superPassword;

    public Account() {
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getSuperPassword() {
        return superPassword;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

}
