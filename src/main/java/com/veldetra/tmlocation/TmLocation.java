/*
 * Gets a single position fix from the Tencent location SDK for a web caller. A get request removes
 * any earlier listener and registers a fresh one with an interval of 5000, leaving the reply to
 * that listener. The listener answers on the first report that carries a location, then removes
 * itself, so each request yields one reply. stop and onDestroy both remove the current listener.
 * Unknown actions get an INVALID_ACTION error.
 */
package com.veldetra.tmlocation;

import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TmLocation extends CordovaPlugin{

    /**
     * Overwritten by every execute, so the listener replies on whichever context the latest call
     * stored.
     */
    private CallbackContext curCallbackContext;

    private static final String GET_ACTION = "getCurrentPosition";
    private static final String STOP_ACTION = "stop";
    /**
     * Null until the first get request; stopLocation checks it, so stop and onDestroy do nothing
     * before then.
     */
    private TencentLocationManager mLocationManager;
    public TencentLocationListener myListener;
    /**
     * Set to true by get and stop; execute returns it.
     */
    private boolean result = false;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {
        curCallbackContext = callbackContext;

        LOG.d("Tencent Map", "init location");
        if (GET_ACTION.equals(action)) {
            // An earlier request's listener is removed before this one replaces it.
            stopLocation();
            myListener = new MyLocationListener();
            // The request is rebuilt on each get, while the manager is a shared instance obtained
            // from the application context.
            TencentLocationRequest request = TencentLocationRequest.create();
            request.setInterval(5000);
            mLocationManager = TencentLocationManager.getInstance(cordova.getActivity().getApplicationContext());
            mLocationManager.setCoordinateType(1);
            mLocationManager.requestLocationUpdates(request, myListener);
            result = true;
        }
        else if (STOP_ACTION.equals(action)) {
            stopLocation();
            // Replies with 200 whether or not a listener was registered.
            this.curCallbackContext.success(200);
            result = true;
        }
        else
        {
            this.curCallbackContext.error(PluginResult.Status.INVALID_ACTION.toString());
        }
        return result;
    }

    @Override
    public void onDestroy(){
        stopLocation();
        super.onDestroy();
    }

    private void stopLocation(){
        if (mLocationManager != null){
            mLocationManager.removeUpdates(myListener);
        }
    }

    public class MyLocationListener implements TencentLocationListener{
        /**
         * Each get request creates a new listener, so each reply starts from an empty object, and
         * the error branch sends no coords.
         */
        private JSONObject jsonObj = new JSONObject();
        @Override
        public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
            LOG.d("Tencent Map", "location changed");
            // A null location sends nothing and leaves updates running until a later report
            // arrives.
            if ( tencentLocation != null ) {
                if ( error == 0) {
                    try {
                        JSONObject coords = new JSONObject();
                        coords.put("latitude", tencentLocation.getLatitude());
                        coords.put("longitude", tencentLocation.getLongitude());
                        jsonObj.put("coords", coords);
                        // code is 0 on this path because the error check passed; message carries
                        // the SDK's reason string.
                        jsonObj.put("code", error);
                        jsonObj.put("message", reason);
                        Log.d("TmLocationPlugin", "run: "+jsonObj.toString());
                        curCallbackContext.success(jsonObj);
                        stopLocation();
                    } catch (JSONException e) {
                        curCallbackContext.error(e.getMessage());
                    }
                }
                else {
                    // The error reply finishes this callback, so the updates stop here too.
                    try {
                        jsonObj.put("code", error);
                        jsonObj.put("message", reason);
                        curCallbackContext.error(jsonObj);
                        stopLocation();
                    } catch (JSONException e) {
                        curCallbackContext.error(e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {

        }
    }
}
