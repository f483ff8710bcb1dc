package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for AMap's PoiSearch (the SDK asks AMap's servers): searches the small place list
 * pois.tsv beside this class. A place matches when its name or type holds the keyword and its type
 * holds the category; a city limit keeps the query's city, a bound keeps places within its radius
 * (nearest first when asked). The answer comes on the main looper: 1000 with the asked page, or
 * 1901 for a query with neither keyword nor category.
 */
public class PoiSearch {
    private static List<PoiItem> places;
    private final Query query;
    private OnPoiSearchListener listener;
    private SearchBound bound;

    /**
     * The context is ignored here, unlike AMap's PoiSearch, which uses it for its requests.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        // The search, including the first read of pois.tsv, runs on the calling thread here and
        // just the callback is posted; AMap's SDK makes its request off the calling thread.
        final PoiResult result = search();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, result == null
                            ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    private PoiResult search() {
        if (isEmpty(query.keyword) && isEmpty(query.category)) {
            return null;
        }
        final LatLonPoint centre = bound == null ? null : bound.center;
        List<PoiItem> found = new ArrayList<PoiItem>();
        for (PoiItem place : places()) {
            boolean keyword = isEmpty(query.keyword) || place.getTitle().contains(query.keyword)
                    || place.getTypeDes().contains(query.keyword);
            boolean category = isEmpty(query.category) || place.getTypeDes().contains(query.category);
            boolean city = !query.cityLimit || isEmpty(query.city) || place.getCityName().startsWith(query.city)
                    || query.city.startsWith(place.getCityName());
            boolean near = centre == null || LatLonPoint.distance(centre, place.getLatLonPoint()) <= bound.radius;
            if (keyword && category && city && near) {
                found.add(place);
            }
        }
        if (centre != null && bound.sortByDistance) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return Double.compare(LatLonPoint.distance(centre, a.getLatLonPoint()),
                            LatLonPoint.distance(centre, b.getLatLonPoint()));
                }
            });
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        return new PoiResult(query, new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + query.pageSize))));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static synchronized List<PoiItem> places() {
        if (places == null) {
            places = new ArrayList<PoiItem>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    PoiSearch.class.getResourceAsStream("pois.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    if (line.startsWith("#") || f.length < 7) {
                        continue;
                    }
                    places.add(new PoiItem(new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3])),
                            f[0], f[4], f[1], f[5], f[6]));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }

    public static class Query {
        private final String keyword, category, city;
        private int pageSize = 20, pageNum;
        private boolean cityLimit;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return same(keyword, q.keyword) && same(category, q.category) && same(city, q.city)
                    && pageSize == q.pageSize && pageNum == q.pageNum && cityLimit == q.cityLimit;
        }

        @Override
        public int hashCode() {
            return String.valueOf(keyword).hashCode() * 31 + pageNum;
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;
        private final boolean sortByDistance;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean sortByDistance) {
            this.center = center;
            this.radius = radiusInMeters;
            this.sortByDistance = sortByDistance;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
