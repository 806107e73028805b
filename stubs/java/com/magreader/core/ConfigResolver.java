/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package com.magreader.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unimag.sdk.config.ReaderConfig;

public final class ConfigResolver {

    private static final Pattern VERSION = Pattern.compile("version\\s*=\\s*\"([^\"]*)\"");

    /**
     * Reads the configuration file for this phone; null when it cannot be read. The stand-in
     * uses the same settings for every phone model.
     */
    public static ReaderConfig resolve(String path, String deviceModel, String deviceInfo, boolean strict) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            Matcher version = VERSION.matcher(text);
            return new ReaderConfig(text, version.find() ? version.group(1) : "");
        } catch (IOException | RuntimeException e) {
            SdkLog.warn("SDK", "cannot read config " + path + ": " + e.getMessage());
            return null;
        }
    }
}
