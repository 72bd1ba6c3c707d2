package com.vivo.upgrade;

import org.json.JSONObject;

/**
 * The system update server's answer: JSON with "stat", "url" and "instruction". A null or other
 * answer gives state 0.
 */
class SystemUpdateInfo {
    private int mStateCode = 0;
    private String mUrl = null;
    private String mInstruction = null;

    public SystemUpdateInfo(String response) {
        try {
            JSONObject json = new JSONObject(response);
            mStateCode = json.optInt("stat");
            mUrl = json.optString("url", null);
            mInstruction = json.optString("instruction", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStateCode() {
        return mStateCode;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getInstruction() {
        return mInstruction;
    }
}
