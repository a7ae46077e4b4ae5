package com.ralderia.module.sharedreview;

import java.util.ArrayList;

/**
 * One review annotation as the review files and the review server keep it: the attributes and
 * children of its XFDF element (type = element name, page, rect "left,bottom,right,top", colour
 * "#RRGGBB", ...), the action of a pending change (add, edit, del), who made it (userId) and when
 * the server got it (serverTime) and last changed it (serverTimeMod).
 */
public class AnnotData {
    public String action;
    public String type;
    public String userId;
    public String page;
    public String name;
    public String color;
    public String modifiedDate;
    public String creationDate;
    public String flags;
    public String rect;
    public String title;
    public String opacity;
    public String subject;
    public String contents;
    public String start;
    public String end;
    public String head;
    public String tail;
    public String caption;
    public String icon;
    public String coords;
    public String style;
    public String width;
    public String dashes;
    public ArrayList<String> inkList;
    public String rotation;
    public String justification;
    public String callout;
    public String intent;
    public String fileName;
    public String fileSize;
    public String fileCreation;
    public String fileModification;
    public String fileData;
    public String defaultAppearance;
    public String defaultStyle;
    public String fringe;
    public String vertices;
    public String richTextStyle;
    public String inReplyTo;
    public String replyType;
    public String popupName;
    public String popupFlags;
    public String popupOpen;
    public String popupPage;
    public String popupRect;
    public String popupDate;
    public String appearance;
    public String interiorColor;
    public String intensity;
    public String serverTime;
    public String serverTimeMod;
    /** The change goes into the last-sync record (a strikeout's reply does not). */
    public boolean saveToLastSync = true;
    /** Its arrival is told to the user (onAnnotAction). */
    public boolean notifiable = true;
}
