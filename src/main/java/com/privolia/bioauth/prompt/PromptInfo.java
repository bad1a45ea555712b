/*
 * Holds the four texts of a biometric prompt, read from JSON keys title, subtitle, description and
 * cancel, and converts them into an androidx BiometricPrompt.PromptInfo where the cancel text
 * becomes the negative button.
 */
package com.privolia.bioauth.prompt;

import androidx.biometric.BiometricPrompt;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptInfo
{
    private String mTitle;
    private String mSubtitle;
    private String mDescription;
    private String mCancelText;

    public PromptInfo(String title, String subtitle, String description, String cancelText)
    {
        mTitle = title;
        mSubtitle = subtitle;
        mDescription = description;
        mCancelText = cancelText;
    }

    public static PromptInfo fromJSON(JSONObject promptInfo) throws JSONException
    {
        // getString throws JSONException when any of the four keys is missing, so no partly filled
        // PromptInfo is built.
        return new PromptInfo(promptInfo.getString("title"), promptInfo.getString("subtitle"),
                promptInfo.getString("description"), promptInfo.getString("cancel"));
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSubtitle()
    {
        return mSubtitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getCancelText()
    {
        return mCancelText;
    }

    public BiometricPrompt.PromptInfo toPromptInfo()
    {
        // build rejects an empty title or cancel text with IllegalArgumentException.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getTitle())
                .setDescription(getDescription())
                .setSubtitle(getSubtitle())
                .setNegativeButtonText(getCancelText())
                .build();
    }
}
