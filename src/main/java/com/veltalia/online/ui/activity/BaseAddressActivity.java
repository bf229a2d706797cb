/*
 * Gives subclass activities province, city and district names read from the province_data.xml
 * asset. They are stored as three lists aligned by index: entry i of cityNames holds the cities of
 * province i, and districtNames entry i, j holds the districts of city j in province i. The
 * current province, city and district fields are strings that subclasses set and read.
 */
package com.veltalia.online.ui.activity;

import android.content.res.AssetManager;
import android.view.View;

import com.veltalia.online.util.address.AddressXmlHandler;
import com.veltalia.online.util.address.City;
import com.veltalia.online.util.address.District;
import com.veltalia.online.util.address.Province;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class BaseAddressActivity extends BaseActivity
{
    private ArrayList<String> provinceNames;
    private ArrayList<ArrayList<String>> cityNames;
    private ArrayList<ArrayList<ArrayList<String>>> districtNames;
    private String currentProvince;
    private String currentCity;
    private String currentDistrict;
    private String addressTitle;
    
    protected final void setProvinceNames(final ArrayList<String> provinceNames) {
        this.provinceNames = provinceNames;
    }
    
    protected final ArrayList<String> getProvinceNames() {
        return this.provinceNames;
    }
    
    protected final void setCityNames(final ArrayList<ArrayList<String>> cityNames) {
        this.cityNames = cityNames;
    }
    
    protected final ArrayList<ArrayList<String>> getCityNames() {
        return this.cityNames;
    }
    
    protected final void setDistrictNames(final ArrayList<ArrayList<ArrayList<String>>> districtNames) {
        this.districtNames = districtNames;
    }
    
    protected final ArrayList<ArrayList<ArrayList<String>>> getDistrictNames() {
        return this.districtNames;
    }
    
    protected final void setCurrentProvince(final String currentProvince) {
        this.currentProvince = currentProvince;
    }
    
    protected final String getCurrentProvince() {
        return this.currentProvince;
    }
    
    protected final void setCurrentCity(final String currentCity) {
        this.currentCity = currentCity;
    }
    
    protected final String getCurrentCity() {
        return this.currentCity;
    }
    
    protected final void setCurrentDistrict(final String currentDistrict) {
        // Rejects null with NullPointerException, so currentDistrict stays non-null from its ""
        // start; the province and city setters accept null.
        Objects.requireNonNull(currentDistrict);
        this.currentDistrict = currentDistrict;
    }
    
    protected final String getCurrentDistrict() {
        return this.currentDistrict;
    }
    
    // Parses the bundled province/city/district list once, unless it is already loaded.
    protected final void loadAddressData() {
        // Returns early only when the list is non-null and non-empty; an empty list, as the
        // constructor leaves it, leads to a parse.
        if (this.provinceNames != null) {
            if (this.provinceNames.size() > 0) {
                return;
            }
        }
        final AssetManager am = this.getAssets();
        try {
            final InputStream inputStream = am.open("province_data.xml");
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp = spf.newSAXParser();
            final AddressXmlHandler handler = new AddressXmlHandler();
            // After parsing, the handler's provinces carry their cities and districts, which the
            // loop below flattens into name lists.
            sp.parse(inputStream, (DefaultHandler)handler);
            inputStream.close();
            final List<Province> provinceList = handler.getProvinces();
            // Cleared before filling so that a rerun does not append a second copy; if parsing
            // throws before this point these lines are skipped and the lists keep their old
            // contents.
            this.provinceNames.clear();
            this.cityNames.clear();
            this.districtNames.clear();
            int i = 0;
            final int provinceCount = provinceList.size();
            while (i < provinceCount) {
                this.provinceNames.add(provinceList.get(i).getName());
                final List<City> cityList = provinceList.get(i).getCities();
                final ArrayList cityNameList = new ArrayList();
                final ArrayList districtNameLists = new ArrayList();
                final int cityCount = cityList.size();
                // Example: a province with 2 cities of 3 and 4 districts adds a 2-name list to
                // cityNames and, to districtNames, a list of two lists sized 3 and 4.
                for (int j = 0; j < cityCount; ++j) {
                    cityNameList.add(cityList.get(j).getName());
                    final List<District> districtList = cityList.get(j).getDistricts();
                    final ArrayList districtNameList = new ArrayList();
                    final int districtCount = districtList.size();
                    for (int k = 0; k < districtCount; ++k) {
                        final String name = districtList.get(k).getName();
                        final String code = districtList.get(k).getCode();
                        final District district = new District(name, code);
                        districtNameList.add(district.getName());
                    }
                    districtNameLists.add(districtNameList);
                }
                // Both outer lists get exactly one entry per province, keeping index i aligned
                // across provinceNames, cityNames and districtNames.
                this.districtNames.add(districtNameLists);
                this.cityNames.add(cityNameList);
                ++i;
            }
        }
        catch (Throwable t) {
            // Any failure, such as a missing asset or malformed XML, is printed and swallowed, so
            // callers get whatever the lists hold with no error.
            t.printStackTrace();
        }
    }
    
    public BaseAddressActivity() {
        // Lists start empty rather than null, so loadAddressData parses on its first call and its
        // clear calls have lists to work on; currentProvince and currentCity start null.
        this.provinceNames = new ArrayList<String>();
        this.cityNames = new ArrayList<ArrayList<String>>();
        this.districtNames = new ArrayList<ArrayList<ArrayList<String>>>();
        this.currentDistrict = "";
        this.addressTitle = "";
    }
    
}
