// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search): the answer of a place detail
// search (never asked for by the app).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
