package com.telvofen.openedgemobile.permissions;

/**
 * Contract for checking whether one runtime permission is held and for asking for it.
 */
public interface PermissionChecker {
    boolean isGranted();

    void requestPermission();
}
