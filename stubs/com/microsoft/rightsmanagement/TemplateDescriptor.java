/*
 * Stand-in for com.microsoft.rightsmanagement.TemplateDescriptor of the Microsoft RMS SDK for
 * Android, which no registry serves: a protection template that an RMS server offers (its name and
 * description). No RMS server can be reached here, so the app is never given one.
 */
package com.microsoft.rightsmanagement;

public class TemplateDescriptor {
    private final String name;
    private final String description;

    public TemplateDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
