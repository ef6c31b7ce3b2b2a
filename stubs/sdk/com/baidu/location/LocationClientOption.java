// Stand-in for the Baidu location SDK (com.baidu.location): the options of a LocationClient. The
// stand-in's fix already is what the app asks for (bd09ll, with its city), so they change nothing.
package com.baidu.location;

public class LocationClientOption {
    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setOpenGps(boolean openGps) {
    }
}
