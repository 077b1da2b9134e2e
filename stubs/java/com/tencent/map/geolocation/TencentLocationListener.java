// Stand-in for the Tencent location SDK's listener.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    /** error 0 is a good fix; otherwise reason tells why there is none. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
