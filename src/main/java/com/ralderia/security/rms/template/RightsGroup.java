package com.ralderia.security.rms.template;

import java.util.ArrayList;

/** Users given one level of rights in a policy: 1 view, 2 edit, 4 owner. */
public class RightsGroup {
    public int type;
    public ArrayList<String> users;

    public RightsGroup(int type, ArrayList<String> users) {
        this.type = type;
        this.users = users;
    }
}
