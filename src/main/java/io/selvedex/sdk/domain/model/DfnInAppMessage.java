/*
 * Models in-app message campaigns parsed from a server JSON response. fromJSON walks
 * data.in_app_messages and builds a trigger list and a growth-event parameter for each entry. It
 * then calls the constructor that takes already parsed JSON. A second constructor accepts raw
 * strings and parses ext_attr and the growth-event parameter itself. Both constructors replace a
 * background or overlay colour given as the text "null" with fixed defaults, and all fields are
 * final once constructed.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DfnInAppMessage {
    @Nullable
    public final String bgColor;
    /**
     * blackColor and whiteColor are set to fixed values by both constructors and never come from
     * input.
     */
    public final String blackColor;
    @Nullable
    public final String campaignId;
    @Nullable
    public final String identifierType;
    @Nullable
    public final String position;
    public final long startDateTime;
    public final String whiteColor;
    @Nullable
    public final String html;
    @Nullable
    public final String type;
    public final long endDateTime;
    @Nullable
    public final JSONObject extAttr;
    @Nullable
    public final DfnGrowthEventParam growthEventParam;
    public final List<DfnIAMTrigger> triggers;
    @Nullable
    public final String overlayColor;

    public DfnInAppMessage(@Nullable String campaignId, @Nullable String type, @Nullable String position, @Nullable String identifierType, @Nullable String html, @Nullable String bgColor, @Nullable String overlayColor, long startDateTime, long endDateTime, @Nullable String ext_attr, @Nullable String growthEventParam, List<DfnIAMTrigger> triggers) {
        this.blackColor = "#000000";
        this.whiteColor = "#FFFFFF";
        this.campaignId = campaignId;
        this.type = type;
        this.position = position;
        this.identifierType = identifierType;
        this.html = html;
        // Only the literal text "null" is replaced with the white default here; a Java null
        // bgColor or overlayColor is stored as null, unlike in the other constructor.
        bgColor = "null".equals(bgColor) ? "#FFFFFF" : bgColor;
        this.bgColor = bgColor;
        this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;
        JSONObject extAttrObject;
        DfnGrowthEventParam param = null;
        // Both parses share one try, so if either throws, extAttr becomes an empty JSONObject and
        // a growth-event parameter that failed stays null. A valid ext_attr is also replaced by
        // the empty object when the later parse throws.
        try {
            extAttrObject = ext_attr != null ? new JSONObject(ext_attr) : null;
            if (growthEventParam != null) {
                param = DfnGrowthEventParam.fromJSON(growthEventParam);
            }
        } catch (Exception unused) {
            extAttrObject = new JSONObject();
        }
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttrObject;
        this.growthEventParam = param;
        this.triggers = triggers;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    public String getCampaignId() {
        return this.campaignId;
    }

    @Nullable
    public String getHtml() {
        return this.html;
    }

    @Nullable
    public String getIdentifierType() {
        return this.identifierType;
    }

    public String getOverlayColor() {
        return this.overlayColor;
    }

    @Nullable
    public String getPosition() {
        return this.position;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "{campaignId='" + this.campaignId + "', type='" + this.type + "', position='" + this.position + "', identifierType='" + this.identifierType + "', html='" + this.html + "', bgColor='" + this.bgColor + "', overlayColor='" + this.overlayColor + "', blackColor='" + this.blackColor + "', whiteColor='" + this.whiteColor + "', startDateTime=" + this.startDateTime + ", endDateTime=" + this.endDateTime + ", extAttr=" + this.extAttr + ", growthEventParam=" + this.growthEventParam + ", triggers=" + this.triggers + '}';
    }

    public DfnInAppMessage(@Nullable String campaignId, @Nullable String type, @Nullable String position, String identifierType, String html, String bgColor, String overlayColor, long startDateTime, long endDateTime, @Nullable JSONObject extAttr, @Nullable DfnGrowthEventParam growthEventParam, List<DfnIAMTrigger> triggers) {
        this.blackColor = "#000000";
        this.whiteColor = "#FFFFFF";
        this.campaignId = campaignId;
        this.type = type;
        this.position = position;
        this.identifierType = identifierType;
        this.html = html;
        // Null and the text "null" both fall back to defaults, so for example a null overlayColor
        // becomes "#EEEEEEEE". extAttr and growthEventParam are stored as given, without parsing.
        this.bgColor = bgColor == null || bgColor.equals("null") ? "#FFFFFF" : bgColor;
        this.overlayColor = overlayColor == null || overlayColor.equals("null") ? "#EEEEEEEE" : overlayColor;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttr;
        this.growthEventParam = growthEventParam;
        this.triggers = triggers;
    }

    public static List<DfnInAppMessage> fromJSON(String jsonString) {
        ArrayList<DfnInAppMessage> messages = new ArrayList<>();
        try {
            // The response must be an object with data.in_app_messages as an array; otherwise the
            // exception is caught below and an empty list is returned.
            JSONArray messageArray = new JSONObject(jsonString).getJSONObject("data").getJSONArray("in_app_messages");
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject messageObject = messageArray.getJSONObject(i);
                JSONObject contents = messageObject.optJSONObject("contents");
                // Without contents or bg_style, both colours are passed as null, which the
                // constructor replaces with its defaults.
                JSONObject bgStyle = contents == null ? null : contents.optJSONObject("bg_style");
                JSONObject extConfig = messageObject.optJSONObject("ext_config");
                // ext_config is turned back into text because the growth-event parser takes a
                // string.
                DfnGrowthEventParam param = extConfig != null ? DfnGrowthEventParam.fromJSON(extConfig.toString()) : null;
                JSONArray triggerArray = messageObject.optJSONArray("triggers");
                ArrayList<DfnIAMTrigger> triggerList = new ArrayList<>();
                int j = 0;
                // A missing triggers array leaves the list empty. For each trigger, the opt
                // accessors turn an absent type or evt into an empty string and an absent priority
                // into 0.
                while (triggerArray != null) {
                    if (j >= triggerArray.length()) {
                        break;
                    }
                    JSONObject triggerObject = triggerArray.getJSONObject(j);
                    triggerList.add(new DfnIAMTrigger(triggerObject.optString("type"), triggerObject.optString("evt"), triggerObject.optInt("priority")));
                    j++;
                }
                // optString returns an empty string for absent keys, so campaignId, type and the
                // other text fields are empty rather than null when missing. When bg_style exists
                // but lacks a colour key, the supplied defaults apply.
                messages.add(new DfnInAppMessage(messageObject.optString("campaign_id"), messageObject.optString("type"), messageObject.optString("position"), messageObject.optString("identifier_type"), messageObject.optString("html"), bgStyle == null ? null : bgStyle.optString("bg_color", "#FFFFFF"), bgStyle == null ? null : bgStyle.optString("overlay_color", "#EEEEEEEE"), io.selvedex.sdk.w.c.f(messageObject.optString("start_datetime")), io.selvedex.sdk.w.c.e(messageObject.optString("end_datetime")), messageObject.optJSONObject("ext_attr"), param, triggerList));
            }
        } catch (Exception e) {
            // Because the loop runs inside the try, an entry that fails to parse ends the whole
            // loop, and only messages added before it are returned.
            AbxLog.e(e, true);
        }
        return messages;
    }
}
