// Part of the Baidu map search stand-in (com.baidu.mapapi.search), not of the SDK's API: the map
// search server's places, read from a small data file, one place a line, tab-separated: name, uid,
// address, latitude, longitude. The file is stubs/sdk/com/baidu/mapapi/search/core/places.tsv
// unless the setting stub.places names another.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class StandInPlaces {
    /** How far from the point a place is near, in metres. */
    private static final double RADIUS = 1000;

    private StandInPlaces() {
    }

    /**
     * Puts into the list the places near the point whose name holds the keyword (any name when it is
     * null), nearest first; the result says NO_ERROR, or RESULT_NOT_FOUND when none is left.
     */
    public static void find(LatLng point, String keyword, List<PoiInfo> into, SearchResult result) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(System.getProperty("stub.places",
                    "stubs/sdk/com/baidu/mapapi/search/core/places.tsv")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            String[] f = line.split("\t");
            PoiInfo poi = new PoiInfo();
            poi.name = f[0];
            poi.uid = f[1];
            poi.address = f[2];
            poi.location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
            if (metres(point, poi.location) <= RADIUS && (keyword == null || poi.name.contains(keyword))) {
                into.add(poi);
            }
        }
        Collections.sort(into, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(metres(point, a.location), metres(point, b.location));
            }
        });
        result.error = into.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR;
    }

    /** The great-circle distance between two points. */
    private static double metres(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
