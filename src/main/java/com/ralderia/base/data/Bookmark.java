package com.ralderia.base.data;

import com.ralderia.settings.DocSettings;

/**
 * An entry of a bookmark side document; PageLayout reads it as a DocSettings.Bookmark.
 */
public class Bookmark extends DocSettings.Bookmark {
}
