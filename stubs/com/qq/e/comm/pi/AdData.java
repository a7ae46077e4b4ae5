/*
 * Stand-in for com.qq.e.comm.pi.AdData of the Tencent ad SDK, which no registry serves: what an
 * ad says about itself.
 */
package com.qq.e.comm.pi;

public interface AdData {
    interface VideoPlayer {
        int getVideoState();

        int getDuration();

        int getCurrentPosition();
    }

    String getTitle();

    String getDesc();

    int getAdPatternType();

    <T> T getProperty(Class<T> type);
}
