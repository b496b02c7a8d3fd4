/*
 * Scans with BluetoothAdapter.startLeScan inside the app's own process and reports from a
 * main-thread loop, whereas the SDK's manager binds to its own beacon service.
 */
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Estimote SDK's BeaconManager: scans for iBeacon advertisements with the
 * Bluetooth LE API and, at the end of every scan period, reports ranged regions' beacons and
 * monitored regions' entries and exits. Listeners run on the main thread.
 */
public class BeaconManager {

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static final String TAG = "BeaconManager";
    private static final long DEFAULT_PERIOD_MILLIS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** This period's sightings by MAC address; written from the scan thread. */
    private final Map<String, Beacon> sightings = new LinkedHashMap<String, Beacon>();
    /** Monitored regions by identifier, each with whether it is inside. Guarded by this. */
    private final Map<Region, Boolean> monitored = new LinkedHashMap<Region, Boolean>();
    /** Ranged regions by identifier. Guarded by this. */
    private final Set<Region> ranged = new LinkedHashSet<Region>();

    private volatile MonitoringListener monitoringListener;
    private volatile RangingListener rangingListener;
    private long periodMillis = DEFAULT_PERIOD_MILLIS;
    private BluetoothAdapter adapter;
    private boolean connected;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Beacon beacon = parseIBeacon(device.getAddress(), scanRecord);
            if (beacon != null) {
                synchronized (sightings) {
                    sightings.put(beacon.getMacAddress(), beacon);
                }
            }
        }
    };

    private final Runnable periodEnd = new Runnable() {
        @Override
        public void run() {
            endPeriod();
            synchronized (BeaconManager.this) {
                if (connected) {
                    handler.postDelayed(this, periodMillis);
                }
            }
        }
    };

    public BeaconManager(Context context) {
        this.context = context;
    }

    /** The period is scan plus wait time; the default is 1000 ms. */
    public synchronized void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        long period = scanPeriodMillis + waitTimeMillis;
        periodMillis = period > 0 ? period : DEFAULT_PERIOD_MILLIS;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    /** Starts the LE scan and the period loop, then reports ready. */
    public void connect(ServiceReadyCallback callback) {
        synchronized (this) {
            if (!connected) {
                BluetoothManager manager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = manager == null ? null : manager.getAdapter();
                if (adapter == null) {
                    Log.w(TAG, "No Bluetooth adapter, nothing will be found");
                } else {
                    try {
                        if (!adapter.startLeScan(scanCallback)) {
                            Log.w(TAG, "Could not start the LE scan");
                        }
                    } catch (SecurityException e) {
                        Log.w(TAG, "No permission to scan", e);
                    }
                }
                connected = true;
            }
        }
        // onServiceReady runs synchronously inside connect here, while the SDK calls it only once
        // its service is bound.
        callback.onServiceReady();
        synchronized (this) {
            handler.removeCallbacks(periodEnd);
            handler.postDelayed(periodEnd, periodMillis);
        }
    }

    /** Stops the scan and the period loop. */
    public synchronized void disconnect() {
        connected = false;
        handler.removeCallbacks(periodEnd);
        if (adapter != null) {
            try {
                adapter.stopLeScan(scanCallback);
            } catch (SecurityException e) {
                Log.w(TAG, "No permission to stop the scan", e);
            }
        }
        synchronized (sightings) {
            sightings.clear();
        }
    }

    /** A region replaces the one monitored under its identifier. */
    public synchronized void startMonitoring(Region region) throws RemoteException {
        monitored.remove(region);
        monitored.put(region, Boolean.FALSE);
    }

    public synchronized void stopMonitoring(Region region) throws RemoteException {
        monitored.remove(region);
    }

    public synchronized void startRanging(Region region) throws RemoteException {
        ranged.remove(region);
        ranged.add(region);
    }

    public synchronized void stopRanging(Region region) throws RemoteException {
        ranged.remove(region);
    }

    /** Runs on the main thread: reports the period's sightings, then starts a new period. */
    private void endPeriod() {
        List<Beacon> seen;
        synchronized (sightings) {
            seen = new ArrayList<Beacon>(sightings.values());
            sightings.clear();
        }

        List<Map.Entry<Region, Boolean>> monitoredNow;
        synchronized (this) {
            monitoredNow = new ArrayList<Map.Entry<Region, Boolean>>();
            for (Map.Entry<Region, Boolean> entry : monitored.entrySet()) {
                monitoredNow.add(new java.util.AbstractMap.SimpleEntry<Region, Boolean>(entry));
            }
        }
        for (Map.Entry<Region, Boolean> entry : monitoredNow) {
            Region region = entry.getKey();
            List<Beacon> matching = matching(region, seen);
            boolean wasInside = entry.getValue();
            if (matching.isEmpty() == wasInside) {
                synchronized (this) {
                    if (!monitored.containsKey(region)) {
                        continue;
                    }
                    monitored.put(region, !wasInside);
                }
                MonitoringListener listener = monitoringListener;
                if (listener != null) {
                    if (wasInside) {
                        listener.onExitedRegion(region);
                    } else {
                        listener.onEnteredRegion(region, matching);
                    }
                }
            }
        }

        // Taken after monitoring, so a region whose entry started ranging gets this period too.
        List<Region> rangedNow;
        synchronized (this) {
            rangedNow = new ArrayList<Region>(ranged);
        }
        RangingListener listener = rangingListener;
        if (listener != null) {
            for (Region region : rangedNow) {
                listener.onBeaconsDiscovered(region, matching(region, seen));
            }
        }
    }

    private static List<Beacon> matching(Region region, List<Beacon> beacons) {
        List<Beacon> result = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            if ((region.getProximityUUID() == null
                    || region.getProximityUUID().equalsIgnoreCase(beacon.getProximityUUID()))
                    && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                    && (region.getMinor() == null || region.getMinor() == beacon.getMinor())) {
                result.add(beacon);
            }
        }
        return result;
    }

    /**
     * Decodes an iBeacon frame: an AD structure of type 0xFF with Apple's company id (0x004C,
     * little-endian), 0x02 0x15, a 16-byte UUID, big-endian major and minor, and signed tx power.
     * Returns null for any other advertisement.
     */
    static Beacon parseIBeacon(String macAddress, byte[] record) {
        if (record == null) {
            return null;
        }
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xff;
            if (length == 0 || i + length >= record.length) {
                break;
            }
            if ((record[i + 1] & 0xff) == 0xff && length >= 26
                    && record[i + 2] == 0x4c && record[i + 3] == 0x00
                    && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                int p = i + 6;
                StringBuilder uuid = new StringBuilder(36);
                for (int b = 0; b < 16; b++) {
                    if (b == 4 || b == 6 || b == 8 || b == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format("%02x", record[p + b] & 0xff));
                }
                int major = ((record[p + 16] & 0xff) << 8) | (record[p + 17] & 0xff);
                int minor = ((record[p + 18] & 0xff) << 8) | (record[p + 19] & 0xff);
                return new Beacon(uuid.toString(), macAddress, major, minor);
            }
            i += length + 1;
        }
        return null;
    }
}
