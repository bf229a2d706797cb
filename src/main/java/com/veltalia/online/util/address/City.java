/*
 * Holds one city's name and a mutable district list that callers fill in place through
 * getDistricts.
 */
package com.veltalia.online.util.address;

import java.util.ArrayList;
import java.util.List;

public class City {

    private final String name;
    private final List<District> districts = new ArrayList<>();

    public City(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<District> getDistricts() {
        return districts;
    }
}
