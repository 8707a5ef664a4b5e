/*
 * Gson fills the private fields by reflection from matching JSON keys, so name, city and area must
 * keep those names. getPickerViewText gives the province name to the picker, and getCityList with
 * CityBean gives the cities and each city's areas.
 */
package com.evnerex.wawaji_android.data;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * One province of the province.json asset, read with Gson: {"name", "city": [{"name", "area": [...]}]}.
 */
public class JsonBean implements IPickerViewData {
    private String name;
    private List<CityBean> city;

    public List<CityBean> getCityList() {
        return city;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    /**
     * Static, so Gson can create it without an enclosing JsonBean.
     */
    public static class CityBean {
        private String name;
        private List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            return area;
        }
    }
}
