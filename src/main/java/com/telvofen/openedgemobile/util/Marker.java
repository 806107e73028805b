package com.telvofen.openedgemobile.util;

/**
 * Empty marker interface.
 */

public interface Marker {}
