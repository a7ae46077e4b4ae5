package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;

/** Told what the user does in the picker: create a custom policy, edit one, or choose a protection. */
public interface PickerListener {
    void onCreatePolicy();

    void onEditPolicy(PolicyDescriptor policy);

    void onPolicyChosen();
}
