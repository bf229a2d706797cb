package com.veltalia.online.util.address;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/** The province, city and district picker lists come from this parse of province_data.xml. */
public class AddressXmlHandlerTest {

    @Test
    public void parsesProvincesCitiesAndDistricts() throws Exception {
        String xml = "<root><province name=\"北京市\"><city name=\"北京市\">"
                + "<district name=\"东城区\" zipcode=\"100010\"/><district name=\"西城区\" zipcode=\"100032\"/></city></province>"
                + "<province name=\"河北省\"><city name=\"石家庄市\"><district name=\"长安区\" zipcode=\"050011\"/></city>"
                + "<city name=\"唐山市\"><district name=\"路南区\" zipcode=\"063000\"/></city></province></root>";
        AddressXmlHandler handler = new AddressXmlHandler();
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);

        List<Province> provinces = handler.getProvinces();
        assertEquals(2, provinces.size());
        assertEquals("河北省", provinces.get(1).getName());
        assertEquals(2, provinces.get(1).getCities().size());
        assertEquals("唐山市", provinces.get(1).getCities().get(1).getName());
        District district = provinces.get(0).getCities().get(0).getDistricts().get(1);
        assertEquals("西城区", district.getName());
        assertEquals("100032", district.getCode());
    }
}
