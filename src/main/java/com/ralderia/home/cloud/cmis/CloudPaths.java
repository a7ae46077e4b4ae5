/*
 * Builds CMIS folder paths for a user's Reading folder under /User_Homes, spreading users over two
 * short directory levels derived from the id, and passes through the repository and client ids
 * held by shared configuration.
 */
package com.ralderia.home.cloud.cmis;

import com.ralderia.config.ServerConfig;
import com.ralderia.module.connectpdf.ServiceUrlManager;
import com.sohu.snsbridge.StringUtils;

public class CloudPaths {

    public String getRepositoryId() {
        return ServiceUrlManager.getInstance().getUrlInternal("fcp_repository", false, false);
    }

    public String getUserReadingPath(String userId) {

        String fileFold = "";
        if (StringUtils.isValid(userId)) {
            // two directory levels from the first four letters of the id, padded with "a"
            String md5Url = userId.replaceAll("[^a-zA-Z]", "").toLowerCase() + "aaaa";
            // For userId "Ab1C" the letters give "abcaaaa", so the prefix is "ab/ca/" and the
            // result is "/User_Homes/ab/ca/ab1c/Reading"; the last level keeps the digit and is
            // only lowercased.
            md5Url = md5Url.substring(0, 2) + "/" + md5Url.substring(2, 4) + "/";

            fileFold = "/User_Homes/" + md5Url + userId.toLowerCase() + "/" + "Reading";
        }

        return fileFold;
    }

    public String getClientId() {
        return ServerConfig.getClientId();
    }

    public static String getHashedReadingPath(String filePath){
        String hashedUserId = "";
        if(!StringUtils.isValid(filePath)){
            return hashedUserId;
        }
        // two directory levels from the last six characters of the id, padded with "a"
        String paddedPath = "aaaaaa" + filePath;
        int length = paddedPath.length();
        // Here case is kept and digits count: "user42" gives "/User_Homes/use/r42/user42/Reading",
        // and a short id "ab" pads to "aaaaaaab", giving levels "aaa/aab/".
        String fileFold = "/User_Homes/"
                           + paddedPath.substring(length - 6, length - 3)+ "/" 
                           + paddedPath.substring(length - 3, length) + "/" + filePath + "/Reading";
        return fileFold;
    }
}
