/*
 * Holds a link preview's title, description, image, media and icon, read from a Gson-parsed map
 * with lower-case keys. Neither constructor sets fileSize or unfurlType.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

public class Unfurl {
    public String Title;
    public String Description;
    public String image;
    public String media;
    public String favicon;
    public int fileSize;
    public int unfurlType;

    public Unfurl() {
        this.Title = "";
        this.Description = "";
    }

    public Unfurl(Object object) {
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) object;
        // A null input leaves every field null, whereas the no-argument constructor sets Title and
        // Description to empty strings.
        if(map == null) {
            return;
        }
        this.Title = (String) map.get("title");
        this.Description = (String) map.get("description");
        this.image = (String) map.get("image");
        this.media = (String) map.get("media");
        this.favicon = (String) map.get("icon");
    }
}
