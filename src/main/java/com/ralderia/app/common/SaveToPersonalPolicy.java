/*
 * Returns true while the subscription product checked through PurchaseFacade is not purchased;
 * once it is purchased, the answer comes from the Intune MAM AppPolicy's save-to-personal setting.
 */
package com.ralderia.app.common;

import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseFacade;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.AppPolicy;

public class SaveToPersonalPolicy {
    public boolean canSaveToPersonal() {
        if (!PurchaseFacade.isPurchased(AppSku.FOXIT_SUBSCRIBE_ALL)) {
            return true;
        } else {
            AppPolicy policy = MAMComponents.get(AppPolicy.class);
            return policy.getIsSaveToPersonalAllowed();
        }
    }
}
