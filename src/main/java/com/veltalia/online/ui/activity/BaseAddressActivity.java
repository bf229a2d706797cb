package com.veltalia.online.ui.activity;

import android.content.res.AssetManager;
import android.view.View;

import com.veltalia.online.util.address.AddressXmlHandler;
import com.veltalia.online.util.address.City;
import com.veltalia.online.util.address.District;
import com.veltalia.online.util.address.Province;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for screens that pick a province, city and district. It keeps the three name lists as
 * parallel nested lists.
 */
public class BaseAddressActivity extends BaseActivity
{
    /**
     * Index rule: cityNames.get(p) lists the cities of provinceNames.get(p), and
     * districtNames.get(p).get(c) lists the districts of that city. All three must be filled and
     * cleared together to stay aligned.
     */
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
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((Object)cityNames, "<set-?>");
        this.cityNames = cityNames;
    }
    
    protected final ArrayList<ArrayList<String>> getCityNames() {
        return this.cityNames;
    }
    
    protected final void setDistrictNames(final ArrayList<ArrayList<ArrayList<String>>> districtNames) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((Object)districtNames, "<set-?>");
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
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull((Object)currentDistrict, "<set-?>");
        this.currentDistrict = currentDistrict;
    }
    
    protected final String getCurrentDistrict() {
        return this.currentDistrict;
    }
    
    // Parses the bundled province/city/district list once, unless it is already loaded.
    protected final void loadAddressData() {
        // Parsing is skipped only when provinces are already present. An empty list triggers a
        // full reload from the asset.
        final boolean b = this.provinceNames != null;
        if (b) {
            final ArrayList<String> provinceNames = this.provinceNames;
            if (provinceNames == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            if (provinceNames.size() > 0) {
                return;
            }
        }
        final AssetManager am = this.getAssets();
        try {
            final InputStream inputStream = am.open("province_data.xml");
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp = spf.newSAXParser();
            final AddressXmlHandler handler = new AddressXmlHandler();
            sp.parse(inputStream, (DefaultHandler)handler);
            inputStream.close();
            final List<Province> provinceList = handler.getProvinces();
            final ArrayList<String> provinceNames2 = this.provinceNames;
            if (provinceNames2 == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            // All three lists are cleared together before refilling so their indexes stay aligned.
            provinceNames2.clear();
            this.cityNames.clear();
            this.districtNames.clear();
            if (provinceList == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            // Each province adds exactly one entry to each of the three lists. A province with no
            // cities still adds empty inner lists.
            int i = 0;
            final int j = ((Collection)provinceList).size();
            while (i < j) {
                final ArrayList<String> provinceNames3 = this.provinceNames;
                if (provinceNames3 == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                }
                provinceNames3.add(provinceList.get(i).getName());
                final List cityList = provinceList.get(i).getCities();
                final ArrayList cityNameList = new ArrayList();
                final ArrayList distrctList = new ArrayList();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object)cityList, "cityList");
                final int k = ((Collection)cityList).size();
                for (int l = 0; l < k; ++l) {
                    final Object value = cityList.get(l);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(value, "cityList[j]");
                    cityNameList.add(((City)value).getName());
                    final Object value2 = cityList.get(l);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(value2, "cityList[j]");
                    final List distrctList2 = ((City)value2).getDistricts();
                    final ArrayList distrctObjList = new ArrayList();
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object)distrctList2, "districtList");
                    final int m = ((Collection)distrctList2).size();
                    for (int n = 0; n < m; ++n) {
                        final Object value3 = distrctList2.get(n);
                        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(value3, "districtList[k]");
                        final String value4 = ((District)value3).getName();
                        final Object value5 = distrctList2.get(n);
                        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(value5, "districtList[k]");
                        final String value6 = ((District)value5).getCode();
                        // Only the district name reaches districtNames, and the code is not kept.
                        final District mDistrict = new District(value4, value6);
                        final District value7 = mDistrict;
                        distrctObjList.add(value7.getName());
                    }
                    distrctList.add(distrctObjList);
                }
                this.districtNames.add(distrctList);
                this.cityNames.add(cityNameList);
                ++i;
            }
        }
        catch (Throwable t) {
            // Any failure, such as a missing asset or malformed XML, is only printed. The lists
            // keep whatever was added before the failure and the screen carries on.
            t.printStackTrace();
        }
    }
    
    /**
     * All lists start empty and non-null, so the first loadAddressData call always parses.
     */
    public BaseAddressActivity() {
        this.provinceNames = new ArrayList<String>();
        this.cityNames = new ArrayList<ArrayList<String>>();
        this.districtNames = new ArrayList<ArrayList<ArrayList<String>>>();
        this.currentDistrict = "";
        this.addressTitle = "";
    }
    
}
