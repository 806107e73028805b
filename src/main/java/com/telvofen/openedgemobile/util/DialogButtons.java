/*
 * Empty final class with no members.
 */
package com.telvofen.openedgemobile.util;

public final class DialogButtons {
}
