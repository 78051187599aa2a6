// Stand-in for the AWS SDK's AccessControlList: the grants given to an object.
package com.amazonaws.services.s3.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccessControlList {
    final Map<GroupGrantee, Permission> grants = new LinkedHashMap<GroupGrantee, Permission>();

    public void grantPermission(GroupGrantee grantee, Permission permission) {
        grants.put(grantee, permission);
    }
}
