/*
 * Reads an upgrade-check reply from an Android Bundle. The constructor passes the bundle to
 * BaseResponse, then parseBundle copies cleanValue of each known key into its string field.
 */
package com.telvofen.openedgemobile.d.xcharge;

import android.os.Bundle;

import com.telvofen.openedgemobile.xweb.BaseResponse;

public final class UpgradeResponse extends BaseResponse {

    public String upgradeRequired = "";
    public String upgradeVersionRequired = "";
    public String upgradeFilename = "";
    public String upgradeMessage = "";

    public UpgradeResponse(Bundle bundle) {
        super(bundle);
        this.parseBundle();
    }

    @Override
    public void parseBundle() {
        // A null or empty bundle leaves every field at "".
        if (this.bundle != null && this.bundle.size() > 0) {
            for (String key : this.bundle.keySet()) {
                if (key.contentEquals("ResponseDescription")) { this.responseDescription = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("ResponseCode")) { this.responseCode = this.cleanValue(this.bundle.getString(key)); }
                // These four keys begin with a lowercase letter and matching is exact, so
                // "UpgradeRequired" would be ignored and the field would stay "".
                if (key.contentEquals("upgradeRequired")) { this.upgradeRequired = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("upgradeVersionRequired")) { this.upgradeVersionRequired = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("upgradeFilename")) { this.upgradeFilename = this.cleanValue(this.bundle.getString(key)); }
                if (key.contentEquals("upgradeMessage")) { this.upgradeMessage = this.cleanValue(this.bundle.getString(key)); }
            }
        }
    }
}
