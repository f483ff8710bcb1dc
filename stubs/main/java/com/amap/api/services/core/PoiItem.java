package com.amap.api.services.core;

/** Stand-in for AMap's PoiItem: one place of the search stand-in's data file. */
public class PoiItem {
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private final String type;
    private final String cityName;
    private final String adName;

    /**
     * AMap's takes id, point, title, snippet; this takes no id, plus type, city, district.
     */
    public PoiItem(LatLonPoint point, String title, String snippet, String type, String cityName, String adName) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
        this.type = type;
        this.cityName = cityName;
        this.adName = adName;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public String getTypeDes() {
        return type;
    }

    public String getCityName() {
        return cityName;
    }

    /** The district. */
    public String getAdName() {
        return adName;
    }
}
