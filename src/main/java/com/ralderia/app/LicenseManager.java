package com.ralderia.app;

/**
 * The app's licence. Editing features (saving changes, save as, form filling) are offered only with a
 * valid licence. The licence comes with the engine's SDK, which this build does not have, so the
 * licence is not valid unless it is set (tests do so to reach the features behind it).
 */
public class LicenseManager {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isEditAllowed() {
        return valid;
    }

    public boolean isFormFillingAllowed() {
        return valid;
    }
}
