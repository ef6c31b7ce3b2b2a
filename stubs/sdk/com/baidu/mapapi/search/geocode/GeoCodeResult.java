// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search): the answer of an address to
// point search (never asked for by the app).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
