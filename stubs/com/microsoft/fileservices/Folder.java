/* Stand-in for com.microsoft.fileservices.Folder of the Office 365 SDK for Android (not served). */
package com.microsoft.fileservices;

public class Folder extends Item {
}
