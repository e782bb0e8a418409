package com.valratro.alansdk;

import java.io.Serializable;

public interface PermissionListener extends Serializable {
    /**
     * Receives whether the requested permissions were granted.
     */
    void permissionResult(boolean hasPermission);
}
