// Stand-in for the Tencent location SDK's fix (its locating is native code for devices only).
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();
}
