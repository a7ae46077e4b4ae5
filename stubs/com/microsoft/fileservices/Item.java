/*
 * Stand-in for com.microsoft.fileservices.Item of the Office 365 SDK for Android, which no
 * registry serves: a file or folder of OneDrive for Business, with the members the app uses.
 */
package com.microsoft.fileservices;

public class Item {
    private String id;
    private String name;
    private String type;
    private String eTag;
    private Long size;

    public String getid() {
        return id;
    }

    public String getname() {
        return name;
    }

    public void setname(String name) {
        this.name = name;
    }

    public String gettype() {
        return type;
    }

    public void settype(String type) {
        this.type = type;
    }

    public String geteTag() {
        return eTag;
    }

    public Long getsize() {
        return size;
    }
}
