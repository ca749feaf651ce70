/*
 * Runs Bluetooth LE scanning for the service: raw scan results become ProximiioBLEDevice objects,
 * which are paired with inputs and reported as found, updated or lost to the service and through
 * api broadcasts. Handler runnables drive the scan. startBluetoothScan starts the platform scanner
 * and schedules scanRunnable, which prunes stale samples and asks the service to evaluate the
 * devices seen. On Lollipop and newer it then reposts itself while the scan runs on; before
 * Lollipop it stops the scan and schedules the next start. A power-save mode, chosen from forced,
 * foreground, stillness and a run of empty evaluations, swaps the timing values and the scan mode.
 * Scanning begins only after the location permission callback succeeds with Bluetooth on, and it
 * then follows adapter on/off broadcasts.
 */
package io.prinedex.proximiiolibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every package-level entry point checks JELLY_BEAN_MR2 and supportsBLE, because the constructor
 * returns before creating the handler, maps and callbacks on older platforms or when the BLE
 * feature is missing.
 */
class ProximiioBLEScan {
    /**
     * Constants for BLE Bluetooth LE scanning starting and pausing
     */
    private final static long MIN_SCAN_CYCLE = 6000;
    /**
     * On Android N and newer, a running scan is stopped and restarted after this many milliseconds
     * (30 minutes).
     */
    private final static long MAX_SCAN_CYCLE = 1800000;
    /**
     * Consecutive evaluations with no recorded sample before emptyScan turns power save on; at the
     * 4000 ms Lollipop evaluation interval that is 40 seconds of silence.
     */
    private final static int POWER_SAVE_CYCLES_TRIGGER = 10;
    /**
     * Normal-mode timings in milliseconds, copied into the instance fields by setPowerSaveTimings:
     * scan and pause form the pre-Lollipop duty cycle, timeout is handed to each device, buffer is
     * the oldest sample age kept in scanDevices, and valid is the gap needed between UPDATED
     * events.
     */
    private final static int BLE_SCAN               = 4000;
    private final static int BLE_PAUSE              = 2000;
    private final static int BLE_TIMEOUT            = 18000;
    private final static int BLE_BUFFER             = 6000;
    private final static int BLE_VALID              = 4000;
    private final static int BLE_EVALUATION_INTERVAL = 4000;

    /**
     * Power-save counterparts with a longer pause, timeout, buffer and evaluation interval; before
     * Lollipop a cycle becomes 4000 ms of scanning plus 12000 ms of pause.
     */
    private final static int BLE_POWER_SAVE_SCAN               = 4000;
    private final static int BLE_POWER_SAVE_PAUSE              = 12000;
    private final static int BLE_POWER_SAVE_TIMEOUT            = 32000;
    private final static int BLE_POWER_SAVE_BUFFER             = 8000;
    private final static int BLE_POWER_SAVE_VALID              = 4000;
    private final static int BLE_POWER_SAVE_EVALUATION_INTERVAL = 8000;
    /**
     * Milliseconds to wait before retrying after a scan fails to start or reports failure.
     */
    private final static int RETRY_SCAN         = 5000;
    /**
     * End of constants
     */

    private final static String TAG="ProximiioBLEScan";

    /**
     * False when the platform lacks the BLE feature; the constructor then leaves every other field
     * unset.
     */
    private boolean supportsBLE;
    /**
     * True while scanning is wanted, not necessarily while the radio scans; scanResult drops
     * results and startBluetoothScan returns early when it is false.
     */
    private boolean scanning;
    @Nullable
    private BluetoothAdapter bluetoothAdapter;
    @Nullable
    private BluetoothLeScanner bluetoothLeScanner;

    private Context context;
    private ProximiioNetwork proximiioNetwork;
    private Handler handler;
    /**
     * Every device heard, paired or not, keyed by MAC address.
     */
    private HashMap<String, ProximiioBLEDevice> devices;
    /**
     * Devices with a usable sample, mapped to the System.nanoTime of their latest non-lost event;
     * this key set is what the service evaluates.
     */
    private HashMap<ProximiioBLEDevice,Long> scanDevices;
    private ProximiioLocationPermissions locationPermissions;
    private ProximiioServiceAPI api;

    private ProximiioService service;
    private ProximiioDatabase proximiioDatabase;
    /**
     * Set once the location permission callback succeeds; the Bluetooth-on broadcast resumes
     * scanning only when it is true.
     */
    private boolean permissions;

    /**
     * Battery saving variables
     */
    private boolean emptyScan;
    /**
     * Current mode; changed only through setPowerSave, so the timings and a scan restart follow
     * each change.
     */
    private boolean powerSave;
    private boolean forced;
    private boolean deviceStill;
    private boolean foreground;

    /**
     * Counts down once per empty evaluation outside power save and resets to the trigger whenever
     * a sample is present.
     */
    private int blePowerSaveCounter;

    //Used to store power save values
    private int scanDuration;
    private int evaluationInterval;
    private int scanInterval;
    private int deviceTimeout;
    private int deviceValid;
    private int buffer;

    /**
     * Pairs the new input with at most one unpaired device its device filter equals, so a filter
     * matching several beacons claims only the first one met while iterating devices.
     */
    void inputAdded(ProximiioInput input) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            for(ProximiioBLEDevice device : devices.values()) {
                //Only pair devices without an input
                if(device.getInput()==null) {
                    if (input.getDeviceFilter().equals(device)) {
                        device.setInput(input);
                        break;
                    }
                }
            }
        }
    }

    void inputRemoved(ProximiioInput input) {
        inputChanged(input, true);
    }

    boolean inputChanged(ProximiioInput input) {
        return inputChanged(input, false);
    }

    /**
     * Inputs are compared by identity. A removed input, or a changed one that its first paired
     * device no longer matches, is unpaired from every device. Returns true only when a pairing
     * was dropped.
     */
    private boolean inputChanged(ProximiioInput input, boolean removed) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            boolean dropped = false;
            for(ProximiioBLEDevice device : devices.values()) {
                if(device.getInput()==input) {
                    //Device still matches the changed input
                    if(!removed && input.getDeviceFilter().equals(device)) {
                        return false;
                    }
                    // LOST fires while the input is still attached, so event treats the device as
                    // allowed: its sample is dropped, geofences are checked and the service is
                    // told before the pairing is cleared.
                    event(device, eventType.LOST, ProximiioBLEDevice.LostReason.INPUT_REMOVED);
                    device.setInput(null);
                    dropped = true;
                }
            }
            //No paired device and input isn't removed, try to pair
            if(!removed && !dropped) {
                // Re-pairing is tried only when nothing was unpaired, so a changed filter that
                // lost its device does not move to another device in the same call.
                inputAdded(input);
            }
            return dropped;
        }
        return false;
    }

    /**
     * Unhooks the permission callback and the receiver, stops the radio, and reports every device
     * lost with SCAN_STOP, which skips geofence exits, before clearing all state.
     */
    void destroy() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            locationPermissions.removeCallback(locationCallback);
            context.unregisterReceiver(bluetoothReceiver);
            if(scanning) {
                stopAdapters();
            }
            for (ProximiioBLEDevice device : devices.values()) {
                event(device, eventType.LOST, ProximiioBLEDevice.LostReason.SCAN_STOP);
                device.destroy();
            }
            devices.clear();
            scanning = false;
            // A null token removes every pending runnable, including the maximum-cycle restart
            // that stopBluetoothScan leaves in place.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private boolean askedForBluetooth;
    /**
     * askedForBluetooth keeps the return of apiUI, so a request that was not shown can be made
     * again; bluetoothRequestResult clears it for the next time.
     */
    void requestedProximiio() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getBluetoothOK() && !askedForBluetooth) {
            askedForBluetooth = api.apiUI(ProximiioAPI.API_UI.REQUEST_BLUETOOTH);
        }
    }

    void bluetoothRequestResult() {
        askedForBluetooth = false;
    }

    /**
     * Each of these three setters stores its flag and recomputes the mode; leaving power save this
     * way restarts the scan at once, while entering it waits for the next evaluation.
     */
    void setForced(boolean forced) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.forced = forced;
            updatePowerSave();
        }
    }

    void setForeground(boolean foreground) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.foreground = foreground;
            updatePowerSave();
        }
    }

    void setDeviceStill(boolean deviceStill) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.deviceStill = deviceStill;
            updatePowerSave();
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback;
    private ScanCallback lollipopScanCallback;
    private Runnable bluetoothScanRunnable;
    private Runnable scanRunnable;
    private Runnable halfScanRunnable;
    private Runnable maxScanCycleRunnable;
    ProximiioBLEScan(ProximiioService service, Context context, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions locationPermissions, ProximiioDatabase proximiioDatabase, ProximiioServiceAPI api,boolean foreground) {
        // Both early returns leave supportsBLE false and every other field null, so no receiver,
        // callback or handler exists afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        this.supportsBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(!this.supportsBLE) {
            return;
        }
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;
        // The Handler uses the Looper of the constructing thread; scan timing runnables and legacy
        // scan results run there.
        this.handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        devices = new HashMap<>();
        scanDevices = new HashMap<>();
        this.service = service;
        this.locationPermissions = locationPermissions;
        this.proximiioDatabase = proximiioDatabase;
        this.api = api;
        this.foreground = foreground;
        // Starting at the full count means ten empty evaluations are needed before silence first
        // triggers power save.
        blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
        // powerSave is still false here, so the normal timings are loaded.
        setPowerSaveTimings();

        //Legacy scan callback, results are handled on the handler thread
        scanCallback = (device, rssi, scanRecord) -> handler.post(() -> scanResult(device, rssi, scanRecord));

        //Scan callback for Lollipop and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollipopScanCallback = new ScanCallback(){
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    ScanRecord scanRecord = result.getScanRecord();
                    // Results without a scan record are dropped, since device parsing needs the
                    // raw advertisement bytes.
                    if(scanRecord!=null) {
                        scanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Stopping cancels the scan runnables too; a new start is then tried after
                    // RETRY_SCAN.
                    stopBluetoothScan();
                    delayBluetoothScan();
                }
            };
        }

        bluetoothScanRunnable = () -> startBluetoothScan();
        scanRunnable = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // Example: with a trigger of 10, the tenth consecutive empty evaluation sets
                // emptyScan and clears the service's current device; while already in power save
                // the counter is left alone.
                if(scanDevices.isEmpty()) {
                    //If empty scan for X times
                    if(!powerSave) {
                        blePowerSaveCounter--;
                        if(blePowerSaveCounter<=0) {
                            //Power save!
                            emptyScan = true;
                            service.clearCurrentDevice();
                        }
                    }
                } else {
                    emptyScan = false;
                    blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
                }

                // With fromRunnable true, any mode change is only queued; queuedPowerSave then
                // decides below whether the Lollipop scanner is restarted with new settings.
                updatePowerSave(true);
                //Queued refresh power save
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter != null) {
                    // Before Lollipop each evaluation ends the scan window; the next window is
                    // scheduled at the bottom, after scanInterval.
                    bluetoothAdapter.stopLeScan(scanCallback);
                } else if(queuedPowerSave){
                    stopBluetoothScan();
                }

                // Pruning first means only devices heard within the last buffer milliseconds are
                // evaluated; on Lollipop the map persists between evaluations, while older
                // versions clear it after each window.
                removeOldSamples();
                service.evaluateDevices(scanDevices.keySet(), false);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    scanDevices.clear();
                }
                for(ProximiioBLEDevice device : devices.values()) {
                    device.clearAccuracies();
                }

                // If scanning was turned off meanwhile, nothing is rescheduled and the cycle ends
                // here.
                if (scanning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The scanner was stopped above, so it restarts with the new scan mode and
                        // timings; startBluetoothScan schedules the next evaluation itself, so
                        // this runnable is not reposted.
                        if(queuedPowerSave) {
                            //Scan here if queued power save for battery.
                            startBluetoothScan();
                        } else {
                            handler.postDelayed(this, evaluationInterval);
                        }
                    } else {
                        // Example in normal mode: a 4000 ms scan plus a 2000 ms pause puts the
                        // next start 6000 ms after the last one, just meeting MIN_SCAN_CYCLE; in
                        // power save the gap is 16000 ms.
                        delayBluetoothScan(scanInterval);
                    }
                }
                // Cleared last, so the checks above see a change queued by this tick or by a
                // setter since the previous tick.
                queuedPowerSave = false;
            }
        };
        // Before Lollipop this runs midway through a window, 2000 ms into a 4000 ms scan, passing
        // true where the end-of-window evaluation passes false.
        halfScanRunnable = () -> service.evaluateDevices(scanDevices.keySet(), true);
        // Stop then start; after 30 minutes since the last start the MIN_SCAN_CYCLE check in
        // startBluetoothScan is long satisfied.
        maxScanCycleRunnable = () -> {
            stopBluetoothScan();
            startBluetoothScan();
        };

        requestedProximiio();

        locationCallback = new ProximiioLocationPermissions.LocationCallback() {
            @Override
            public void locationRequestSuccess() {
                // Permission is recorded even when Bluetooth is off, so the STATE_ON broadcast can
                // start scanning later.
                permissions = true;
                if (!scanning && getBluetoothOK()) {
                    scanning = true;
                    startBluetoothScan();
                }
            }

            @Override
            public @Nullable LocationRequest getLocationRequest() {
                // Android M and newer get a low-power location request; older versions return null
                // and report through needsBluetooth that Bluetooth is required instead.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    return LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_LOW_POWER);
                }
                return null;
            }
            @Override
            public boolean needsBluetooth() {
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            }
        };
        locationPermissions.addCallback(locationCallback);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // -1 is the default when the extra is absent and matches no case, so such
                    // broadcasts, like STATE_TURNING_ON, are ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // Clearing scanning first turns any in-flight result or pending start
                            // into a no-op.
                            scanning = false;
                            stopBluetoothScan();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Resumes only with permission granted and scanning not already on;
                            // the 150 ms start still passes the MIN_SCAN_CYCLE check, which may
                            // defer it further.
                            if(!scanning && permissions) {
                                scanning = true;
                                delayBluetoothScan(150);
                            }
                            break;
                    }
                }
            }
        };
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private ProximiioLocationPermissions.LocationCallback locationCallback;

    private BroadcastReceiver bluetoothReceiver;

    /**
     * Example with the normal 6000 ms buffer: a sample stamped 7000 ms ago gives (now - stamp) /
     * 1000000 = 7000 > 6000 and is removed, while one 6000 ms old stays. Before Lollipop nothing
     * is pruned here.
     */
    private void removeOldSamples() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Iterator<Map.Entry<ProximiioBLEDevice, Long>> iterator = scanDevices.entrySet().iterator();
            long currentTime = System.nanoTime();
            while (iterator.hasNext()) {
                Map.Entry<ProximiioBLEDevice, Long> item = iterator.next();
                if (item.getValue() != null) {
                    //Nano to millisecond
                    long time = (currentTime - item.getValue()) / 1000000;
                    if (time > buffer) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * A known, pairable device raises UPDATED when updateDelta exceeds deviceValid (4000 ms
     * normally), or else RE_UPDATED, which only refreshes its sample. A known device that was not
     * pairable becomes FOUND once an update makes it pairable. An unknown address is stored fresh
     * and reported FOUND if pairable.
     */
    private void scanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(!scanning){ return; }
        ProximiioBLEDevice foundDevice = devices.get(device.getAddress());
        ProximiioBLEDevice madeDevice = ProximiioBLEDevice.getDevice(device, rssi, scanRecord);
        // Must run before the branch: when it destroys a generic entry that now parses as a typed
        // beacon, the result is handled as a new device under the same map key.
        boolean incorrectType = fixIncorrectTypes(foundDevice, madeDevice);
        if(foundDevice != null && !incorrectType) {
            if(canPair(foundDevice)) {
                //Device found and can be paired
                foundDevice.update(madeDevice, deviceTimeout);
                if(foundDevice.updateDelta()>deviceValid) {
                    foundDevice.updateTime();
                    event(foundDevice, eventType.UPDATED);
                } else {
                    event(foundDevice, eventType.RE_UPDATED);
                }
            } else {
                //Only need data from an eddystone in scan
                foundDevice.update(madeDevice, deviceTimeout);
                if(canPair(foundDevice)) {
                    //Scan RE-FOUND!
                    foundDevice(foundDevice);
                }
            }
        } else {
            //New device scanned
            devices.put(madeDevice.getMAC(), madeDevice);
            if(canPair(madeDevice)) {
                foundDevice(madeDevice);
            }
        }
    }

    /**
     * On a type change the old entry is reported LOST with reason TIMED_OUT and removed from
     * devices before true is returned.
     */
    private boolean fixIncorrectTypes(@Nullable ProximiioBLEDevice oldDevice, ProximiioBLEDevice newDevice) {
        //device type is unknown, but now known
        if(oldDevice!=null && oldDevice.getType() == ProximiioInput.InputType.GENERIC_BLE && newDevice.getType() != ProximiioInput.InputType.GENERIC_BLE) {
            //Device type changed
            destroyDevice(oldDevice);
            return true;
        }
        return false;
    }

    /**
     * Non-Eddystone devices are always pairable; the cast is reached only for the EDDYSTONE type.
     */
    private boolean canPair(ProximiioBLEDevice device) {
        //Eddystones can only be paired once they report feature 1
        return (device.getType() != ProximiioInput.InputType.EDDYSTONE
                || ((ProximiioEddystone)device).hasFeature(ProximiioEddystone.FEATURE_UID));
    }

    /**
     * RE_UPDATED marks a repeat sighting within deviceValid; it records a sample but sends no
     * broadcast.
     */
    private enum eventType {
        FOUND,
        UPDATED,
        LOST,
        RE_UPDATED
    }

    /**
     * The runnable handed to setRunnable lets the device, after deviceTimeout ms, report itself
     * LOST and leave the map.
     */
    private void foundDevice(ProximiioBLEDevice device) {
        device.updateTime();
        event(device, eventType.FOUND);
        device.setRunnable(() -> destroyDevice(device), deviceTimeout);
    }

    /**
     * LOST is reported while the device is still in devices; checkGeofences skips the device
     * itself, so this order does not change its result.
     */
    private void destroyDevice(ProximiioBLEDevice device) {
        event(device, eventType.LOST);
        devices.remove(device.getMAC());
        device.destroy();
    }

    private void updatePowerSave() {
        updatePowerSave(false);
    }

    private void updatePowerSave(boolean fromRunnable) {
        // Example: forced true gives false whatever else holds; otherwise being still, being in
        // the background, or ten empty evaluations each give true.
        boolean powerSave = forced ? false : (deviceStill || !foreground || emptyScan);
        setPowerSave(powerSave, fromRunnable);
    }

    private boolean queuedPowerSave;
    /**
     * Only a real change acts, and the timings switch immediately. Leaving power save from a
     * setter restarts the scanner so low-latency settings apply, subject to MIN_SCAN_CYCLE; every
     * other change, including all from scanRunnable, queues the restart for the next evaluation.
     */
    private void setPowerSave(boolean powerSave, boolean fromRunnable) {
        if(this.powerSave != powerSave) {
            this.powerSave = powerSave;
            setPowerSaveTimings();
            if(!powerSave && !fromRunnable) {
                stopBluetoothScan();
                startBluetoothScan();
                queuedPowerSave = false;
            } else {
                queuedPowerSave = true;
            }
        }
    }

    private void setPowerSaveTimings() {
        //Calculate the scan duration and interval
        if(powerSave) {
            scanDuration = BLE_POWER_SAVE_SCAN;
            scanInterval = BLE_POWER_SAVE_PAUSE;
            deviceTimeout = BLE_POWER_SAVE_TIMEOUT;
            deviceValid = BLE_POWER_SAVE_VALID;
            evaluationInterval = BLE_POWER_SAVE_EVALUATION_INTERVAL;
            buffer = BLE_POWER_SAVE_BUFFER;
        } else {
            scanDuration = BLE_SCAN;
            scanInterval = BLE_PAUSE;
            deviceTimeout = BLE_TIMEOUT;
            deviceValid = BLE_VALID;
            evaluationInterval = BLE_EVALUATION_INTERVAL;
            buffer = BLE_BUFFER;
        }
    }

    /**
     * Devices whose type the current application no longer enables get LOST with
     * APPLICATION_CHANGE, a reason that sends no broadcast; they keep their inputs and stay in the
     * map.
     */
    void setApplication() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            for(ProximiioBLEDevice device : devices.values()) {
                if(!enabledType(device)) {
                    event(device, eventType.LOST, ProximiioBLEDevice.LostReason.APPLICATION_CHANGE);
                }
            }
        }
    }

    /**
     * False only when BLE is supported and an adapter exists that is neither on nor turning on; a
     * missing adapter counts as OK.
     */
    private boolean getBluetoothOK() {
        return !supportsBLE || (bluetoothAdapter == null || bluetoothAdapter.getState()==BluetoothAdapter.STATE_ON || bluetoothAdapter.getState()==BluetoothAdapter.STATE_TURNING_ON);
    }

    private long scanTimestamp;
    private void startBluetoothScan() {
        if(!scanning || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // Example: if the last successful start was 2000 ms ago, this start is deferred by 6000 -
        // 2000 = 4000 ms.
        long timeDiff = (System.nanoTime()-scanTimestamp)/1000000;
        if(timeDiff<MIN_SCAN_CYCLE) {
            //Try to start BLE scan too soon or failed to start
            delayBluetoothScan(MIN_SCAN_CYCLE-timeDiff);
            return;
        }
        // The adapter and scanner are fetched lazily because either may be unavailable earlier; a
        // scanner still missing leads to a retry after RETRY_SCAN.
        if(bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if(bluetoothAdapter != null && supportsBLE && bluetoothLeScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(bluetoothLeScanner == null) {
                delayBluetoothScan();
                return;
            }
            // On Android 8.1 and newer an empty scan filter is passed
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(powerSave ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            try {
                ArrayList<ScanFilter> scanFilters = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    scanFilters = new ArrayList<>(1);
                    // Empty filter matching all devices
                    scanFilters.add(new ScanFilter.Builder().build());
                }
                bluetoothLeScanner.startScan(scanFilters, scanSettings, lollipopScanCallback);
            } catch (IllegalStateException e) {
                delayBluetoothScan();
                return;
            }
        } else {
            if (bluetoothAdapter == null || !bluetoothAdapter.startLeScan(scanCallback)) {
                delayBluetoothScan();
                return;
            }
        }
        // Stamped only after a start succeeds, so failed attempts retry on RETRY_SCAN and do not
        // reset the MIN_SCAN_CYCLE window.
        scanTimestamp = System.nanoTime();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Restart the scan after the maximum scan cycle
            handler.removeCallbacks(maxScanCycleRunnable);
            handler.postDelayed(maxScanCycleRunnable, MAX_SCAN_CYCLE);
        }
        // On Lollipop the scan runs on and scanRunnable evaluates every evaluationInterval; before
        // Lollipop the window lasts scanDuration, with a midway evaluation at half of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler.postDelayed(scanRunnable, evaluationInterval);
        } else {
            handler.postDelayed(scanRunnable, scanDuration);
            handler.postDelayed(halfScanRunnable, (long) (scanDuration * 0.5f));
        }
    }

    /**
     * Removing first keeps at most one pending start, so repeated failures or triggers do not
     * stack.
     */
    private void delayBluetoothScan(long delay) {
        handler.removeCallbacks(bluetoothScanRunnable);
        handler.postDelayed(bluetoothScanRunnable, delay);
    }

    private void delayBluetoothScan() {
        Log.e(TAG, "Error starting Bluetooth scan!");
        delayBluetoothScan(RETRY_SCAN);
    }

    /**
     * Cancels pending starts and evaluations but not maxScanCycleRunnable, which the next
     * successful start replaces; before Lollipop the window's samples are discarded too.
     */
    private void stopBluetoothScan() {
        handler.removeCallbacks(bluetoothScanRunnable);
        handler.removeCallbacks(scanRunnable);
        handler.removeCallbacks(halfScanRunnable);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanDevices.clear();
        }
        stopAdapters();
    }

    /**
     * An IllegalStateException from the platform while stopping is swallowed, so teardown and
     * restarts carry on.
     */
    private void stopAdapters() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(lollipopScanCallback);
                    }
                } else {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }
                }
            } catch(IllegalStateException ignored) {
                //Ignored
            }
        }
    }

    private void event(ProximiioBLEDevice device, final eventType event) {
        event(device, event, ProximiioBLEDevice.LostReason.TIMED_OUT);
    }
    /**
     * A device is allowed only when paired with an input, and a FOUND device without one is first
     * matched against the service's filters. Allowed devices record samples, send Eddystone
     * telemetry once, and on LOST notify the service. Every event except RE_UPDATED is broadcast
     * with the allowed flag, paired or not.
     */
    private void event(ProximiioBLEDevice device, final eventType event, ProximiioBLEDevice.LostReason reason) {
        boolean allowed = device.getInput() != null;

        if(event == eventType.FOUND && !allowed) {
            //Match the device to an input
            device.setInput(inputForDevice(device));
            allowed = device.getInput() != null;
        }

        if(allowed) {
            // Only types the current application enables, and only devices reporting a distance,
            // get a sample, so other devices never reach evaluation.
            if(event != eventType.LOST && enabledType(device) && device.actuallyHasDistance()) {
                //Store when the device was last seen
                scanDevices.put(device, System.nanoTime());
            }

            // Telemetry goes to the network once per device object, and only after the Eddystone
            // has reported the telemetry feature.
            if(device.getType() == ProximiioInput.InputType.EDDYSTONE) {
                ProximiioEddystone eddystone = (ProximiioEddystone) device;
                //update only when the device actually has telemetry feature
                if(eddystone.hasFeature(ProximiioEddystone.FEATURE_TLM) && !eddystone.hasSentTelemetry()) {
                    eddystone.sentTelemetry();
                    proximiioNetwork.telemetry(eddystone);
                }
            }
            if (event == eventType.LOST) {
                // Only a removed input discards the sample at once; other lost devices age out
                // through removeOldSamples or the pre-Lollipop clear.
                if(reason == ProximiioBLEDevice.LostReason.INPUT_REMOVED) {
                    //remove OLD samples
                    scanDevices.remove(device);
                }
                // SCAN_STOP skips geofence exits, so tearing down the scanner does not exit
                // geofences.
                if(reason != ProximiioBLEDevice.LostReason.SCAN_STOP) {
                    //Exit geofences if no other paired device remains
                    checkGeofences(device);
                }
                service.lostDevice(device);
            }
        }

        if(event != eventType.RE_UPDATED) {
            sendDeviceMessage(device, event, reason, allowed);
        }
    }

    /**
     * FOUND and UPDATED broadcast FOUND_DEVICE; LOST broadcasts LOST_DEVICE except for
     * APPLICATION_CHANGE and INPUT_REMOVED, which stay silent.
     */
    private void sendDeviceMessage(ProximiioBLEDevice device, final eventType event, ProximiioBLEDevice.LostReason reason, boolean allowed) {
        if(event == eventType.FOUND || event == eventType.UPDATED) {
            api.api("io.prinedex.proximiiolibrary.action.FOUND_DEVICE", device, allowed);
        } else {
            if(reason != ProximiioBLEDevice.LostReason.APPLICATION_CHANGE && reason != ProximiioBLEDevice.LostReason.INPUT_REMOVED) {
                api.api("io.prinedex.proximiiolibrary.action.LOST_DEVICE", device, allowed);
            }
        }
    }

    /**
     * Generic BLE devices count as enabled when either Eddystones or iBeacons are enabled; with no
     * current application nothing is.
     */
    private boolean enabledType(ProximiioBLEDevice device) {
        ProximiioApplication application = service.getCurrentApplication();
        return application != null && (
                (device.getType() == ProximiioInput.InputType.EDDYSTONE && application.isEddystones())
                || (device.getType() == ProximiioInput.InputType.IBEACON && application.isIBeacons())
                || (device.getType() == ProximiioInput.InputType.GENERIC_BLE && (application.isEddystones() || application.isIBeacons()))
        );
    }

    /**
     * Returns the first service filter whose device filter equals the device, in getFilters order,
     * or null when none matches.
     */
    @Nullable
    private ProximiioInput inputForDevice(ProximiioBLEDevice device) {
        for(ProximiioInput input : service.getFilters()) {
            if(input.getDeviceFilter().equals(device)) {
                return input;
            }
        }
        return null;
    }

    /**
     * Geofences are exited only when no other device in the map still has an input, so the lost
     * device was the last paired one. Each exit is reported at the input's coordinates and the
     * device's distance, broadcast with the returned dwell time, and marked not entered in the
     * database.
     */
    private void checkGeofences(ProximiioBLEDevice device) {
        //Without an application, or with Native or Indooratlas positioning, we care not about the beacon exiting a geofence.
        ProximiioApplication application = service.getCurrentApplication();
        if(application == null || application.isNativePositioning() || application.isIndoorAtlas()) {
            return;
        }

        boolean found = false;
        for(ProximiioBLEDevice check : devices.values()) {
            if(check != device && check.getInput() != null) {
                found = true;
                break;
            }
        }

        if(!found) {
            ArrayList<ProximiioGeofence> entered = service.getGeofencesEntered();
            // Walking from the end lets entered.remove(i) drop entries from the returned list
            // without skipping any.
            for(int i=entered.size()-1; i>=0; i--) {
                ProximiioGeofence geofence = entered.get(i);
                ProximiioInput input = device.getInput();
                if(input != null) {
                    Long dwellTime = service.geofenceEvent(input.getLat(), input.getLon(), device.getDistance(), geofence, device.getInput(), null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.BEACON);
                    api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", geofence, dwellTime);
                    entered.remove(i);
                } else {
                    Log.e(TAG, "Registered device didn't have an input! WTF!");
                }
                geofence.setEntered(false, proximiioDatabase);
            }
        }
    }
}
