/*
 * Holds one district entry as a Serializable value, so a whole instance can travel in an Intent
 * extra from the list screen to the detail screen; the constructor sets the fields and getters
 * expose them.
 */
package com.mivavex.radio;

import java.io.Serializable;

public class Center implements Serializable {

    /**
     * Every instance gets the same fixed value, because the constructor never sets this field.
     */
    String website = "http://radio-org.example/";

    int id;
    String name, address, imageUrl, displayName;

    public Center(int id, String name, String address, String imageUrl, String displayName) {
        this.id = id;
        this.name = name.trim();
        this.address = address.trim();
        this.displayName = displayName.trim();
        this.imageUrl = "http://" + imageUrl.trim();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebsite() {
        return website;
    }

    public String getDisplayName() {
        return displayName;
    }
}
