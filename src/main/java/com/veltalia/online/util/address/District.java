/*
 * Holds one district's name and code, both fixed at construction from the XML name and zipcode
 * attributes.
 */
package com.veltalia.online.util.address;

public class District {

    private final String name;
    /**
     * The district's zipcode.
     */
    private final String code;

    public District(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
