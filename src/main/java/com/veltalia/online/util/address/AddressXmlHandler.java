/*
 * Builds a province, city and district tree from SAX events: province and city hold the element
 * currently open, and each child is attached to it; endElement clears them, so an element outside
 * its parent is skipped.
 */
package com.veltalia.online.util.address;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler of assets/province_data.xml:
 * {@code <root><province name=".."><city name=".."><district name=".." zipcode=".."/></city></province></root>}.
 */
public class AddressXmlHandler extends DefaultHandler {

    private final List<Province> provinces = new ArrayList<>();
    private Province province;
    private City city;

    /**
     * The live list, complete only after parsing ends.
     */
    public List<Province> getProvinces() {
        return provinces;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Uses localName when the parser leaves qName null or empty, so namespace-aware parsers
        // match too.
        String tag = qName == null || qName.isEmpty() ? localName : qName;
        if ("province".equals(tag)) {
            province = new Province(attributes.getValue("name"));
            provinces.add(province);
        } else if ("city".equals(tag) && province != null) {
            city = new City(attributes.getValue("name"));
            province.getCities().add(city);
        } else if ("district".equals(tag) && city != null) {
            // A district without a zipcode attribute gets a null code.
            city.getDistricts().add(new District(attributes.getValue("name"), attributes.getValue("zipcode")));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = qName == null || qName.isEmpty() ? localName : qName;
        if ("province".equals(tag)) {
            province = null;
        } else if ("city".equals(tag)) {
            city = null;
        }
    }
}
