package com.ralderia.base.data;

import com.ralderia.settings.DocSettings;

/**
 * An entry of an annotation side document; PageLayout reads it as a DocSettings.Annotation.
 */
public class Annotation extends DocSettings.Annotation {
}
