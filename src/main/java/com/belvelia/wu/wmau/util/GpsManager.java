/*
 * Keeps the device's latest location fix and writes it into JPEG EXIF GPS tags. A single shared
 * instance, created by getInstance with a Context, acts as its own LocationListener.
 * requestLocationUpdates and removeLocationUpdates post their LocationManager calls to a Handler,
 * and each fix arrives in onLocationChanged, which caches latitude, longitude and altitude. The
 * getters turn that cache into EXIF rational strings and reference values, and
 * writeLocationForExif stores them in a photo that has no GPS data yet.
 */
package com.belvelia.wu.wmau.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;

import com.belvelia.wu.wmau.FolderManager;
import com.belvelia.wu.wmau.SettingsManager;

import java.util.HashSet;

public class GpsManager implements LocationListener {

    private static final String SUB_TAG = GpsManager.class.getSimpleName() + ":";
    /**
     * Minimum interval in milliseconds passed to each requestLocationUpdates call; the minimum
     * distance passed with it is 0.
     */
    static final int UpdateMinTime = 1000; // 1000ms

    /**
     * Time of the latest requestLocationUpdates call, compared with the fix time to judge whether
     * the cached GPS fix is recent.
     */
    private long lastGpsRequestedTime = System.currentTimeMillis();
    private LocationManager locationMnager = null;
    /**
     * Null until a fix arrives, and reset to null when a provider is enabled or disabled; the
     * string getters return empty while it is null.
     */
    private Location lastLocation = null;
    /**
     * Values of the latest fix, starting at 0; they outlive a reset of lastLocation, and the
     * reference getters read them regardless.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private Double altitude = 0.0;

    private Handler handler = null;

    static final String LatitudeRef_North = "N";
    static final String LatitudeRef_South = "S";
    static final String LongitudeRef_East = "E";
    static final String LongitudeRef_West = "W";
    static final String AltitudeRef_AboveSeaLevel = "0";
    static final String AltitudeRef_BelowSeaLevel = "1";

    /**
     * Latitude values that count as no position when deciding whether a photo may receive the
     * current location.
     */
    private static HashSet<String> emptyLatitudeStrings = new HashSet<String>() {
        {
            add("0/0,0/0,0/0");
            add("0/1,0/1,0/1");
        }
    };

    private static HashSet<String> emptyLongitudeStrings = new HashSet<String>() {
        {
            add("0/0,0/0,0/0");
            add("0/1,0/1,0/1");
        }
    };

    /**
     * Datestamp values that count as absent in the same check.
     */
    private static HashSet<String> emptyGPSDatestampStrings = new HashSet<String>() {
        {
            add("0000:00:00");
            add("");
        }
    };

    private static GpsManager sInstance;

    private GpsManager(Context context) {
        this.initialize(context);
    }

    /**
     * Creates the shared instance on first use; the Context passed on later calls is ignored.
     */
    public static GpsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GpsManager(context);
        }
        return sInstance;
    }

    /**
     * Handler() binds to the Looper of the calling thread, so later registrations run on that
     * thread. The handler is created only once, while the LocationManager is fetched again on
     * every call.
     */
    public void initialize(Context context) {
        if (handler == null) {
            handler = new Handler();
        }
        locationMnager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    }

    public void requestLocationUpdates() {
        lastGpsRequestedTime = System.currentTimeMillis();
        if (locationMnager != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        // Prefers GPS only if it is enabled and the cached fix is less than 30
                        // seconds older than this request. Otherwise it uses the network provider
                        // if enabled, and with no fix at all it registers GPS anyway to start it.
                        // If the network provider is disabled and a fix exists that fails the
                        // first test, nothing is registered.
                        if (locationMnager.isProviderEnabled(LocationManager.GPS_PROVIDER) && lastLocation != null
                                && lastGpsRequestedTime - lastLocation.getTime() < 1000 * 30) {
                            // Use GPS location service
                            locationMnager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UpdateMinTime, 0,
                                    sInstance);
                            // Seeds the cache right away from the provider's last known fix
                            // instead of waiting for the first callback.
                            updateLastLocation(true);
                        }
                        else if (locationMnager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // Use network location service
                            locationMnager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    UpdateMinTime, 0, sInstance);
                            updateLastLocation(false);
                        }
                        else if (lastLocation == null) {
                            // Use GPS location service for the first time to
                            // start GPS service
                            locationMnager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UpdateMinTime, 0,
                                    sInstance);
                            updateLastLocation(true);
                        }
                    }
                    catch (SecurityException e) {
                        // A missing location permission makes the registration throw; it is
                        // printed and no updates are registered.
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void removeLocationUpdates() {
        if (locationMnager != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Unregisters the shared instance from all providers, posted through the
                        // same handler so it runs after any pending request.
                        locationMnager.removeUpdates(sInstance);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Update last location informations. This function is synchronous.
     * 
     * @param aIsGPS use GPS location service or not
     * @return if last location is available, TRUE
     * @throws SecurityException
     */
    public boolean updateLastLocation(boolean aIsGPS) throws SecurityException {
        Logger.d("WMU", SUB_TAG + "updateLastLocation()");

        Location location;

        // Reads only the provider's cached fix without waiting for a new one; a null result leaves
        // the previous cache untouched.
        if (aIsGPS) {
            location = locationMnager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else {
            location = locationMnager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Logger.d("WMU", SUB_TAG + "getLastKnownLocation returns location=" + location);
        if (location != null) {
            // Last known location is available. Call onLocationChanged manually
            // to update internal informations.
            onLocationChanged(location);
            return true;
        }
        return false;
    }

    /**
     * True when either provider is enabled, not only GPS; the string getters and
     * writeLocationForExif depend on it.
     */
    public boolean isEnabledGps() {
        return locationMnager != null
                && (locationMnager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationMnager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Also called directly by updateLastLocation. The coordinates are copied into fields so the
     * getters work from plain numbers.
     */
    @Override
    public void onLocationChanged(Location lastLocation) {
        this.lastLocation = lastLocation;
        latitude = lastLocation.getLatitude();
        longitude = lastLocation.getLongitude();
        altitude = lastLocation.getAltitude();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Clearing the fix on a provider change makes the string getters return empty and lets
        // requestLocationUpdates take its first-time GPS branch.
        lastLocation = null;
    }

    @Override
    public void onProviderEnabled(String provider) {
        lastLocation = null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Format decimal degrees to exif format
    public static String GetExifFormatString(double degrees) {
        // Example: 35.625 gives 35 degrees; 0.625 * 60 = 37.5 gives 37 minutes; 0.5 * 6000 = 3000
        // hundredths of a second, producing 35/1,37/1,3000/100. Each part is truncated, not
        // rounded, and the sign is dropped here and carried by the reference getters.
        double l = Math.abs(degrees);
        int deg = (int) l; // Degrees
        double m_m = (l - deg) * 60.0; // Minutes + decimal minutes
        int m = (int) m_m;
        int s = (int) ((m_m - m) * 6000.0); // Seconds in hundredths
        // Format EXIF GPSLatitude (DDD/1,MM/1,SSSSS/100)
        return String.format("%d/1,%d/1,%d/100", deg, m, s);
    }

    public String getLatitudeString() {
        if (!isEnabledGps() || lastLocation == null) {
            return "";
        }
        return GetExifFormatString(latitude.doubleValue());
    }

    public String getLongitudeString() {
        if (!isEnabledGps() || lastLocation == null) {
            return "";
        }
        return GetExifFormatString(longitude.doubleValue());
    }

    public String getLatitudeRef() {
        // Uses the cached value even without a fix, so before any fix it reports N because the
        // default is 0.
        return latitude < 0 ? LatitudeRef_South : LatitudeRef_North;
    }

    public String getLongitudeRef() {
        return longitude < 0 ? LongitudeRef_West : LongitudeRef_East;
    }

    public String getAltitudeString() {
        if (!isEnabledGps() || lastLocation == null) {
            return "";
        }
        // Example: 12.5 m gives 1250/100; truncation drops anything below a centimetre, and the
        // sign goes to getAltitudeRef.
        int alt = (int) (100 * Math.abs(altitude));
        // Format EXIF GPSAltitude (AAAAAA/100)
        return String.format("%d/100", alt);
    }

    public String getAltitudeRef() {
        // EXIF altitude reference: 1 below sea level, 0 otherwise.
        return altitude < 0 ? AltitudeRef_BelowSeaLevel : AltitudeRef_AboveSeaLevel;
    }

    public void writeLocationForExif(String photoFilename) {
        Logger.d("WMU", "writeLocationForExif last location: " + lastLocation);
        if (!isEnabledGps()) {
            // return if GPS is OFF
            return;
        }
        else if (lastLocation == null) {
            // return if last location is empty
            return;
        }
        else {
            // exif::writer
            final int set__GPS_info = 1;

            String extension = FolderManager.getExtensionFromPath(photoFilename);
            // Template value 1 skips writing entirely; any other value writes to JPEG files only.
            switch (SettingsManager.getInstance().getGpsInfoTemplate()) {
            case set__GPS_info:
                break;

            default:
                if (extension.equalsIgnoreCase("JPG") || extension.equalsIgnoreCase("JPEG")) {
                    try {
                        ExifInterface exif = new ExifInterface(photoFilename);
                        String TAG_GPS_LATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String TAG_GPS_LONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String TAG_GPS_DATESTAMP = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);

                        Logger.d("WMU", "writeLocationForExif File's TAG_GPS_LATITUDE: " + TAG_GPS_LATITUDE);
                        Logger.d("WMU", "writeLocationForExif File's TAG_GPS_LONGITUDE: " + TAG_GPS_LONGITUDE);
                        Logger.d("WMU", "writeLocationForExif File's TAG_GPS_DATESTAMP: " + TAG_GPS_DATESTAMP);

                        // Writes only when latitude, longitude and datestamp are all missing or in
                        // the empty sets, so a photo that already carries any of them keeps its
                        // own GPS data.
                        if ((TAG_GPS_LATITUDE == null || emptyLatitudeStrings.contains(TAG_GPS_LATITUDE))
                                && (TAG_GPS_LONGITUDE == null || emptyLongitudeStrings.contains(TAG_GPS_LONGITUDE))
                                && (TAG_GPS_DATESTAMP == null || emptyGPSDatestampStrings.contains(TAG_GPS_DATESTAMP))) {
                            // if GPS-Data is empty, add GPS-Data

                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, getLatitudeString());
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, getLatitudeRef());
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, getLongitudeString());
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, getLongitudeRef());
                            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, getAltitudeString());
                            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, getAltitudeRef());
                            // Rewrites the file; any failure to open or save is printed and
                            // swallowed, which leaves the photo without a location.
                            exif.saveAttributes();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    public static boolean isGrantedLocationPermission(Context context) {
        // Below API 23 permissions are granted at install time, so only newer versions check
        // ACCESS_FINE_LOCATION at run time.
        boolean rtn = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!rtn) {
            rtn = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        }
        return rtn;
    }

}
