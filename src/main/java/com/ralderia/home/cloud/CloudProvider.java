package com.ralderia.home.cloud;

/** A cloud drive that a cloud module offers. */
public interface CloudProvider {
    String getName();
}
