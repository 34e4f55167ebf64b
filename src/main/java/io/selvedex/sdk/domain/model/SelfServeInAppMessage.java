/*
 * Holds a campaign id and its extra attributes as raw JSON text, parsed only when requested.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServeInAppMessage {

    @Nullable
    public final String campaignId;

    @Nullable
    public final String extAttrString;

    public SelfServeInAppMessage(@Nullable String campaignId, @Nullable String extAttrString) {
        this.campaignId = campaignId;
        this.extAttrString = extAttrString;
    }

    @Nullable
    public String getCampaignId() {
        return this.campaignId;
    }

    /**
     * Parses the stored text on every call into a new object. Null, empty or malformed text yields
     * an empty JSONObject, so despite the annotation this never returns null, and changes made to
     * the result are not kept.
     */
    @Nullable
    public JSONObject getExtAttr() {
        JSONObject emptyObject = new JSONObject();
        if (CommonUtils.isNullOrEmpty(this.extAttrString)) {
            return emptyObject;
        }
        try {
            return new JSONObject(this.extAttrString);
        } catch (JSONException e) {
            AbxLog.w(e, true);
            return emptyObject;
        }
    }

    @Override
    public String toString() {
        return "{campaignId='" + this.campaignId + "', extAttrString='" + this.extAttrString + "'}";
    }
}
