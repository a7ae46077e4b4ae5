package com.ralderia.event;

/**
 * An action chosen on a panel, posted on the app's EventBus: the subscribers act on the actions
 * they know (the password module: 3 protect with a password, 5 remove the password).
 */
public class PanelActionEvent {
    public int action;

    public PanelActionEvent(int action) {
        this.action = action;
    }
}
