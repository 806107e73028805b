/*
 * Rates a password into five levels, each with a numeric code, a display label and an ARGB colour
 * string. Passwords shorter than seven characters are always WEAK. Longer ones are scored by how
 * many of four character classes they use. toString returns the label, so two adjacent levels
 * share each of the Medium and Strong labels and colours.
 */
package com.telvofen.openedgemobile.util;

import android.util.SparseArray;

import java.util.EnumSet;

public enum PasswordStrength {

    WEAK(0,"Weak","#ffcc0000"),MEDIUM(1,"Medium","#FFFFA533"), SOME_WHAT_STRONG(2,"Medium","#FFFFA533"), STRONG(3,"Strong","#ff669900"), REALLY_STRONG(4,"Strong","#ff669900");
    public String color;
    public int code;
    private String label;

    PasswordStrength(int code, String label, String color) {
        this.code = code;
        this.label = label;
        this.color = color;
    }

    /**
     * Maps each level's numeric code to its constant. It is filled once in the static block below.
     */
    private static final SparseArray<PasswordStrength> byCode = new SparseArray<>();

    static {
        for (PasswordStrength e : EnumSet.allOf(PasswordStrength.class))
        {
            byCode.append(e.code, e);
        }
    }

    public static PasswordStrength strengthOf(String password)
    {
        // An empty password is weak.
        if((password != null) && (password.length() == 0)) {
            return PasswordStrength.WEAK;
        }
        // Passwords shorter than 7 characters are weak.
        else if((password != null) && (password.length() < 7)) {
            return PasswordStrength.WEAK;
        }

        return calculateStrength(password);
    }

    private static PasswordStrength calculateStrength(String password) {
        boolean containsLowerCase = false;
        boolean containsUpperCase = false;
        boolean containsDigit = false;
        boolean containsSpecialCharacter = false;

        containsLowerCase = password.replaceAll("[^a-z]","").length() > 0;
        containsUpperCase = password.replaceAll("[^A-Z]","").length() > 0;
        containsDigit = password.replaceAll("[^0-9]","").length() > 0;
        // Any character that is not an ASCII letter or digit counts as special, including spaces
        // and accented letters.
        containsSpecialCharacter = password.replaceAll("[a-zA-Z0-9]","").length() > 0;


        // For example, "abcdefg1" has lowercase and a digit, giving 2 and so SOME_WHAT_STRONG,
        // which still displays as "Medium".
        int characterRuleCount = (containsDigit?1:0)+
                (containsLowerCase?1:0)+
                (containsUpperCase?1:0)+
                (containsSpecialCharacter?1:0);

        switch(characterRuleCount)
        {
            case 1: return PasswordStrength.MEDIUM;
            case 2: return PasswordStrength.SOME_WHAT_STRONG;
            case 3: return PasswordStrength.STRONG;
            case 4: return PasswordStrength.REALLY_STRONG;
        }

        // Every character falls into at least one class, so a non-empty password scores at least
        // 1. This WEAK fallback is reached only by an empty string.
        return PasswordStrength.WEAK;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
