/*
 * Builds a tag from the untyped map Gson produces, copying its id, name and numbers, and,
 * depending on tag type, a contact uid or a transcript id.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class PCTag implements Serializable {

    public String Uid;
    public String TagName;
    public int TagId;
    public int TagType;
    public String ContactId;
    public int TranscriptId;
    public int TagCount;
    public String DateString;

    public static final int TAGTYPE_CONTACT = 0;
    public static final int TAGTYPE_TRANSCRIPT = 1;

    //Do not use this to construct. It's a hack to parse what GSON parses into
    public PCTag(Object o) {
        // A null argument leaves every field at its default; any non-map argument throws
        // ClassCastException.
        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) o;
        if (data == null) {
            return;
        }
        Uid = (String) data.get("Id");
        TagName = (String) data.get("Name");
        TagId = (int) ((double) data.get("TagId")); //Gson returns doubles for ALL numerical values.
        // Without the key, TagType stays 0, which equals TAGTYPE_CONTACT, yet ContactId is left
        // null.
        if (data.containsKey("TagType")) {
            TagType = (int) ((double) data.get("TagType"));
            switch (TagType) {
                case TAGTYPE_CONTACT:
                    ContactId = (String) data.get("ContactUid");
                    break;
                case TAGTYPE_TRANSCRIPT:
                    TranscriptId = (int) ((double) data.get("TranscriptId"));
                    break;
                default:
                    break;
            }
        }

        // Optional; TagCount stays 0 when the key is absent.
        if (data.containsKey("AppliedCount")) {
            TagCount = (int) ((double) data.get("AppliedCount"));
        }

    }

    @Override
    public String toString() {
        // Makes the tag print as its name, which is null if the map had no "Name".
        return this.TagName;
    }
}
