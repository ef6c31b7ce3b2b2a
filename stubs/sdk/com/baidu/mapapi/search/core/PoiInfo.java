// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search): one place of interest in a
// search answer.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name;
    public String uid;
    public String address;
    public LatLng location;
}
