package com.telvofen.openedgemobile.d.xcharge;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.xweb.XWebConfig;

/**
 * Adds device and install details to the gateway request as an xchargeInfo XML block. Callers set
 * the public ids, counts and email before toXml runs.
 */
public final class XChargeInfo extends XWebConfig {

    public String id3;
    public String id2;
    public String id1;
    public String secureTranCount;
    public String lastSecureTranDts;
    public String email;

    private String xcVersion;
    private String guid;
    private String installType;
    private String osVersion;

    public XChargeInfo(Context context) {
        super(context);
        String packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer package, as with an install from outside a store, becomes "" so
        // contentEquals below cannot throw, and the install is reported as Side-Loaded.
        if (packageName == null) { packageName = ""; }
        installType = packageName.contentEquals("com.android.vending") ? "Google Play" : "Side-Loaded";
        osVersion = Build.VERSION.RELEASE;
        xcVersion = context.getString(R.string.version_name);
        guid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String toXml() {
        // A caller-set field left null still emits an empty element, so the block always has the
        // same elements in the same order. Caller-set values are sent as XML text, escaped.
        String format = "<xchargeInfo>";
        format += "<processor>11</processor>";
        if (id1 != null) { format += String.format("<id1>%s</id1>", escapeXml(id1)); } else { format += "<id1></id1>"; }
        if (id2 != null) { format += String.format("<id2>%s</id2>", escapeXml(id2)); } else { format += "<id2></id2>"; }
        if (id3 != null) { format += String.format("<id3>%s</id3>", escapeXml(id3)); } else { format += "<id3></id3>"; }
        if (secureTranCount != null) { format += String.format("<secureTranCount>%s</secureTranCount>", escapeXml(secureTranCount)); } else { format += "<secureTranCount></secureTranCount>"; }
        if (lastSecureTranDts != null) { format += String.format("<lastSecureTranDts>%s</lastSecureTranDts>", escapeXml(lastSecureTranDts)); } else { format += "<lastSecureTranDts></lastSecureTranDts>"; }
        if (email != null) { format += String.format("<email>%s</email>", escapeXml(email)); } else { format += "<email></email>"; }
        format += String.format("<installType>%s</installType>", this.installType);
        format += String.format("<guid>%s</guid>",guid);
        format += String.format("<xcVersion>%s</xcVersion>",xcVersion);
        format += String.format("<osVersion>%s</osVersion>",osVersion);
        format += "</xchargeInfo>";
        return format;
    }

}
