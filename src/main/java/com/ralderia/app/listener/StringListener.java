package com.ralderia.app.listener;

public interface StringListener {
    void onStringFlag(String first, String second, boolean flag);

    void onStringEvent(String text);

    void onIntEvent(int value);
}
