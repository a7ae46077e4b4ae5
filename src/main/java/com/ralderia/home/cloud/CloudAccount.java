package com.ralderia.home.cloud;

/** A signed-in account of a cloud drive (a row of the table cloudserver). */
public class CloudAccount {
    public String accessToken;
    public String accessSecret;
    public String sessionKey;
    public String userId;
    public String userName;
    public String token;
    public String refreshToken;
    public String uniqueId;
    public String eTag;
    public CloudProvider provider;
}
