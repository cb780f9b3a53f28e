/*
 * Plain user record with nine string fields. The fields are package-private so UserDb can set them
 * directly when it reads rows. save hands the object to AuthHelper.insertUser.
 */
package net.zalvelix.signin.model;

import app.auth.AuthHelper;

public class User implements IUser {
    String address;
    String email;
    String fullName;
    String installId;
    String mobileCc;
    String mobileNumber;
    String name;
    String passwd;
    String role;

    public User() {
    }

    /**
     * Sign-in form of a user: only installId, mobile and password are set, so role and the other
     * fields stay null.
     */
    public User(String installId, String mobile, String password) {
        this.installId = installId;
        this.mobileNumber = mobile;
        this.passwd = password;
    }

    /**
     * Parameter order differs from field order: fullname comes after name, and the password comes
     * before mobileNumber.
     */
    public User(String installId, String email, String name, String fullname, String password, String mobileNumber, String mobileCc, String address, String role) {
        this.installId = installId;
        this.email = email;
        this.name = name;
        this.fullName = fullname;
        this.passwd = password;
        this.mobileNumber = mobileNumber;
        this.mobileCc = mobileCc;
        this.address = address;
        this.role = role;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getInstallId() {
        return installId;
    }

    /**
     * Same value as getMobileNumber; UserDb stores it in the mobile column.
     */
    public String getMobile() {
        return mobileNumber;
    }

    public String getMobileCc() {
        return mobileCc;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getRole() {
        return role;
    }

    /**
     * Case-sensitive exact match, so Member gives false; a null role, as left by the
     * three-argument constructor, makes this throw NullPointerException.
     */
    public boolean isMember() {
        return this.role.equals("member");
    }

    /**
     * Persistence is left entirely to AuthHelper; nothing here writes to UserDb.
     */
    public void save() {
        AuthHelper.insertUser(this);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setInstallId(String installId) {
        // installId is the key UserDb uses to find, update and delete rows, so changing it makes a
        // later insert add a new row instead of updating the old one.
        this.installId = installId;
    }

    public void setMobileCc(String mobileCc) {
        this.mobileCc = mobileCc;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Lists all nine fields quoted, passwd included; null values print as null.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("User{");
        builder.append("installId").append("='").append(this.installId).append('\'');
        builder.append(", email").append("='").append(this.email).append('\'');
        builder.append(", name").append("='").append(this.name).append('\'');
        builder.append(", fullName").append("='").append(this.fullName).append('\'');
        builder.append(", passwd").append("='").append(this.passwd).append('\'');
        builder.append(", mobileNumber").append("='").append(this.mobileNumber).append('\'');
        builder.append(", mobileCc").append("='").append(this.mobileCc).append('\'');
        builder.append(", address").append("='").append(this.address).append('\'');
        builder.append(", role").append("='").append(this.role).append('\'');
        builder.append('}');
        return builder.toString();
    }
}
