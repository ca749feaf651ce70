/*
 * Robolectric tests of the SDK's Bluetooth LE beacon handling, in two kinds. End-to-end tests
 * start the SDK and wait for its scan callback. They then push hand-built advertisements through
 * deliver() and check the recorder's found, lost and position callbacks and the telemetry the
 * server stores. Unit tests build ProximiioBLEDevice objects straight from the same advertisement
 * bytes to check distance, proximity and filter matching. The static helpers at the end assemble
 * those bytes from hex strings and are package-private.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Advertisements of the seeded beacons (input-1 iBeacon, input-2 Eddystone, input-3 generic
 * tag) delivered through the LE scanner, as a phone's Bluetooth stack hands them to the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    static final String IBEACON_MAC = "C4:7C:8D:6A:10:01";
    static final String EDDYSTONE_MAC = "C4:7C:8D:6A:10:02";
    static final String TAG_MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Shares the beacons' address prefix but matches no seeded input, so it is reported with
     * false.
     */
    static final String STRANGER_MAC = "C4:7C:8D:6A:10:03";
    /**
     * Used both to build advertisements and to build the filters they are matched against.
     */
    static final String IBEACON_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final String NAMESPACE = "edd1ebeac04e5defa017";
    static final String INSTANCE = "0123456789ab";

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // Before each test, declares LE support, grants fine location and turns the adapter on.
        enableBluetoothLe(true);
    }

    @After
    public void tearDown() {
        Host.destroyService();
    }

    @Test
    public void beaconsAreFoundPositionTheDeviceSendTelemetryAndAreLost() throws Exception {
        start(null);

        deliver(IBEACON_MAC, -65, iBeacon(IBEACON_UUID, 100, 1, -59));
        assertTrue(recorder.has("foundDevice " + IBEACON_MAC + " true"));
        // Once 4 s of simulated time have passed, the SDK must report the iBeacon's floor and
        // department and a position at input-1's coordinates.
        Host.skip(Duration.ofSeconds(4));
        assertTrue(recorder.has("changedFloor floor-1"));
        assertTrue(recorder.has("changedDepartment dept-1"));
        assertTrue(recorder.calls.toString(), recorder.has("position 60.16935 24.9328 "));

        // The telemetry frame alone cannot be paired; the UID frame that follows completes it.
        deliver(EDDYSTONE_MAC, -75, eddystoneTlm(2950, 21, 4711, 86400));
        // The TLM frame came first, so nothing is reported for the Eddystone address yet.
        assertFalse(recorder.has("foundDevice " + EDDYSTONE_MAC));
        deliver(EDDYSTONE_MAC, -75, eddystoneUid(NAMESPACE, INSTANCE, -59));
        assertTrue(recorder.has("foundDevice " + EDDYSTONE_MAC + " true"));

        deliver(TAG_MAC, -70, named("Tag"));
        // The tag advertises only a name and is matched by its address.
        assertTrue(recorder.has("foundDevice " + TAG_MAC + " true"));
        deliver(STRANGER_MAC, -70, named("Phone"));
        // The trailing flag is true for each of the three seeded beacons and false for this
        // unmatched address.
        assertTrue(recorder.has("foundDevice " + STRANGER_MAC + " false"));

        // After 300 s without advertisements the iBeacon must be reported lost. input-2's
        // telemetry, with the battery voltage from the TLM frame, must reach the server.
        Host.skip(Duration.ofSeconds(300));
        assertTrue(recorder.has("lostDevice " + IBEACON_MAC + " true"));
        assertTrue(Host.runUntil(() -> ReplacementServer.lines("STORED POST /core/telemetries/batch").stream()
                .anyMatch(line -> line.contains("\"input_id\":\"input-2\"") && line.contains("\"batteryvoltage\":2950")), 10000));
    }

    @Test
    public void trilaterationPlacesTheDeviceBetweenTwoBeaconsNearerTheStrongerOne() throws Exception {
        start("app-3");
        assertTrue(recorder.has("activatedApplication app-3"));

        // Both beacons advertise txPower -59, so the one heard at -66 is expected to be nearer
        // than the one at -72.
        deliver(IBEACON_MAC, -66, iBeacon(IBEACON_UUID, 100, 1, -59));
        deliver(EDDYSTONE_MAC, -72, eddystoneUid(NAMESPACE, INSTANCE, -59));
        Host.skip(Duration.ofSeconds(4));

        String position = null;
        // Keeps the last position callback, the one made after both beacons were heard.
        for (String call : recorder.calls)
            if (call.startsWith("position "))
                position = call;
        assertTrue(recorder.calls.toString(), position != null);
        String[] parts = position.split(" ");
        double lat = Double.parseDouble(parts[1]), lon = Double.parseDouble(parts[2]);
        // input-1 at 60.16935, 24.9328; input-2 at 60.16925, 24.9326
        assertTrue(position, lat > 60.16925 && lat < 60.16935 && lon > 24.9326 && lon < 24.9328);
        float[] toIBeacon = new float[1], toEddystone = new float[1];
        // Location.distanceBetween writes the metres into the array's first slot.
        Location.distanceBetween(lat, lon, 60.16935, 24.9328, toIBeacon);
        Location.distanceBetween(lat, lon, 60.16925, 24.9326, toEddystone);
        assertTrue(position, toIBeacon[0] < toEddystone[0]);
    }

    @Test
    public void aDeviceFirstSeenWithoutBeaconDataIsReplacedByTheBeaconItTurnsOutToBe() throws Exception {
        start(null);
        // The same address as the iBeacon, but carrying only a name, so it is reported with false.
        deliver(IBEACON_MAC, -65, named("Beacon"));
        assertTrue(recorder.has("foundDevice " + IBEACON_MAC + " false"));
        deliver(IBEACON_MAC, -65, iBeacon(IBEACON_UUID, 100, 1, -59));
        // The plain device is dropped, and the beacon takes its place at the same address.
        assertTrue(recorder.has("lostDevice " + IBEACON_MAC + " false"));
        assertTrue(recorder.has("foundDevice " + IBEACON_MAC + " true"));
    }

    @Test
    public void aFarBeaconInputAddedAfterANativeFixLeavesTheScanOnForTheNearOnes() throws Exception {
        start(null);
        Host.skip(Duration.ofSeconds(11)); // app-1 ignores native fixes for a third of its activation time
        Host.fix(60.1693, 24.9327, 8);
        // The fix's coordinates and its 8 m accuracy come through unchanged as a position.
        assertTrue(recorder.has("position 60.1693 24.9327 8.0"));

        // Adds an iBeacon input far from the fix through the server's REST API and keeps the id it
        // returns.
        String id = new JSONObject(ReplacementServer.rest("POST", "inputs", "{\"name\":\"Far iBeacon\",\"type\":\"iBeacon\",\"department_id\":\"dept-3\","
                + "\"data\":{\"marker\":{\"lat\":61.4978,\"lng\":23.761},\"height\":2.5,\"uuid\":\"" + IBEACON_UUID + "\",\"major\":300,\"minor\":1}}")).getString("id");
        try {
            assertTrue(recorder.awaitFetched("addedInput " + id));
            // The scan must still be running after the far input has been fetched.
            assertNotNull(Host.service().getProximiioBLEScan());
        } finally {
            // Deleted in finally, so the seeded inputs are restored even when an assertion fails.
            ReplacementServer.rest("DELETE", "inputs/" + id, null);
        }
    }

    @Test
    public void distanceComesFromRssiAndTxPowerLessTheBeaconsHeight() {
        // Matches the iBeacon advertisement that paired() builds.
        ProximiioBLEDeviceFilter filter = new ProximiioBLEDeviceFilter(IBEACON_UUID, 100, 1);
        ProximiioInput mounted = new ProximiioInput("Entrance iBeacon", "dept-1", "input-1", ProximiioInput.InputType.IBEACON, 60.16935, 24.9328, filter, 2.5);
        ProximiioInput atHand = new ProximiioInput("Desk iBeacon", "dept-1", "input-9", ProximiioInput.InputType.IBEACON, 60.16935, 24.9328, filter, 1.0);

        // With no input, distance comes only from RSSI and the advertised txPower of -59. At an
        // RSSI equal to txPower it is about 1 m.
        assertDistance(1.01076, ProximiioBLEDevice.Proximity.NEAR, paired(null, -59));
        assertDistance(0.19106, ProximiioBLEDevice.Proximity.IMMEDIATE, paired(null, -50));
        assertDistance(2.24659, ProximiioBLEDevice.Proximity.NEAR, paired(atHand, -66));
        // 1.5 m above the phone: the horizontal part of the distance, or 0.1 m right below.
        assertDistance(1.67247, ProximiioBLEDevice.Proximity.NEAR, paired(mounted, -66));
        // At -80 the reading falls into the FAR band.
        assertDistance(9.40266, ProximiioBLEDevice.Proximity.FAR, paired(mounted, -80));
        assertDistance(0.1, ProximiioBLEDevice.Proximity.IMMEDIATE, paired(mounted, -59));

        // A generic tag has no txPower of its own until its input gives one.
        ProximiioBLEDevice tag = device(TAG_MAC, -66, named("Tag"));
        // Before setInput the tag has no txPower, so it has no distance at all.
        assertEquals(null, tag.getDistance());
        tag.setInput(new ProximiioInput("Tag", "dept-2", "input-3", ProximiioInput.InputType.GENERIC_BLE, 60.1694, 24.933,
                new ProximiioBLEDeviceFilter(TAG_MAC, -59), 1.5));
        // A fresh reading at the same -66 is applied after pairing. The input's -59 txPower and
        // its height 0.5 m above the phone give √(2.24659² − 0.5²) ≈ 2.19024.
        tag.update(device(TAG_MAC, -66, named("Tag")), 18000);
        assertDistance(2.19024, ProximiioBLEDevice.Proximity.NEAR, tag);
    }

    @Test
    public void deviceFiltersMatchOnlyTheirOwnBeacons() {
        ProximiioBLEDevice iBeacon = device(IBEACON_MAC, -66, iBeacon(IBEACON_UUID, 100, 1, -59));
        // Matches only on the exact uuid, major and minor. Minor 2 fails, and an Eddystone filter
        // does not match this iBeacon.
        assertTrue(new ProximiioBLEDeviceFilter(IBEACON_UUID, 100, 1).equals(iBeacon));
        assertFalse(new ProximiioBLEDeviceFilter(IBEACON_UUID, 100, 2).equals(iBeacon));
        assertFalse(new ProximiioBLEDeviceFilter(NAMESPACE, INSTANCE).equals(iBeacon));

        ProximiioBLEDeviceFilter eddystone = new ProximiioBLEDeviceFilter(NAMESPACE, INSTANCE);
        // The TLM frame has no namespace or instance, so only the UID frame matches.
        assertFalse(eddystone.equals(device(EDDYSTONE_MAC, -70, eddystoneTlm(2950, 21, 4711, 86400))));
        assertTrue(eddystone.equals(device(EDDYSTONE_MAC, -70, eddystoneUid(NAMESPACE, INSTANCE, -59))));

        // Built from the lowercase address, this filter still matches the uppercase device
        // address. It also equals the uppercase filter and has the same hash, so address
        // comparison ignores case.
        ProximiioBLEDeviceFilter tag = new ProximiioBLEDeviceFilter(TAG_MAC.toLowerCase(), -59);
        assertTrue(tag.equals(device(TAG_MAC, -70, named("Tag"))));
        assertFalse(tag.equals(device(STRANGER_MAC, -70, named("Tag"))));
        assertTrue(tag.equals(new ProximiioBLEDeviceFilter(TAG_MAC, -59)));
        assertEquals(tag.hashCode(), new ProximiioBLEDeviceFilter(TAG_MAC, -59).hashCode());
        // txPower takes part in filter equality, so -65 differs from -59.
        assertFalse(tag.equals(new ProximiioBLEDeviceFilter(TAG_MAC, -65)));
    }

    private static ProximiioBLEDevice device(String mac, int rssi, byte[] advertisement) {
        // Wraps the remote device for the address, together with the RSSI and the raw
        // advertisement, in the SDK's device type.
        return ProximiioBLEDevice.getDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), rssi, advertisement);
    }

    private static ProximiioBLEDevice paired(ProximiioInput input, int rssi) {
        ProximiioBLEDevice device = device(IBEACON_MAC, rssi, iBeacon(IBEACON_UUID, 100, 1, -59));
        device.setInput(input);
        return device;
    }

    private static void assertDistance(double metres, ProximiioBLEDevice.Proximity proximity, ProximiioBLEDevice device) {
        // The tolerance is 0.00001 m, so the expected values are fixed to five decimals.
        assertEquals(metres, device.getDistance(), 0.00001);
        assertEquals(proximity, device.getProximity());
    }

    // ---- host side: Bluetooth LE on the phone and advertisements in the air ----

    static void enableBluetoothLe(boolean adapterOn) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // adapterOn goes straight to the shadow adapter; setUp always passes true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(adapterOn);
    }

    static ShadowBluetoothLeScanner scanner() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Hands one advertisement to every scan callback registered with the LE scanner.
     */
    static void deliver(String mac, int rssi, byte[] advertisement) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan result is stamped with the current elapsed-realtime clock.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Copies the callbacks first, so a callback that starts or stops a scan during delivery
        // cannot disturb the loop. Exactly one callback must be registered.
        List<ScanCallback> callbacks = new ArrayList<>(scanner().getScanCallbacks());
        assertEquals(1, callbacks.size());
        for (ScanCallback callback : callbacks)
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private ProximiioAPI start(String application) throws Exception {
        Host.connectivity(true);
        ProximiioAPI api = Host.startSdk(recorder);
        if (application != null)
            api.setApplication(application);
        assertTrue(Host.logIn(api, recorder));
        // Waits until the SDK has registered its scan callback, which deliver() requires.
        assertTrue(Host.runUntil(() -> !scanner().getScanCallbacks().isEmpty(), 5000));
        return api;
    }

    static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
        // Major and minor become four hex digits each (100 → 0064, 1 → 0001), and txPower becomes
        // one byte.
        return bytes("020106", "1AFF4C000215", uuid.replace("-", ""), String.format("%04X%04X", major, minor), hexByte(txPower));
    }

    static byte[] eddystoneUid(String namespace, String instance, int txPower) {
        // Namespace and instance go in as given: 20 and 12 hex digits, that is 10 and 6 bytes.
        return bytes("020106", "0303AAFE", "1716AAFE00", hexByte(txPower), namespace, instance, "0000");
    }

    /**
     * Battery in mV, temperature in whole degrees (8.8 fixed point), advertisements sent and time
     * since power-on in 0.1 s.
     */
    static byte[] eddystoneTlm(int millivolts, int celsius, int advertisements, int uptime) {
        // 2950 mV becomes 0B86. The zero byte after the degrees is the fraction part.
        return bytes("020106", "0303AAFE", "1116AAFE2000", String.format("%04X%02X00%08X%08X", millivolts, celsius, advertisements, uptime));
    }

    static byte[] named(String name) {
        StringBuilder hex = new StringBuilder();
        for (char c : name.toCharArray())
            hex.append(String.format("%02X", (int) c));
        // The length byte counts the name's bytes plus the type byte that follows them, so "Tag"
        // gives 04. Each character is written as one byte.
        return bytes("020106", hexByte(name.length() + 1), "09", hex.toString());
    }

    private static String hexByte(int value) {
        // Masking keeps the low eight bits, so -59 becomes 197, written C5.
        return String.format("%02X", value & 0xFF);
    }

    private static byte[] bytes(String... hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String all = String.join("", hex);
        for (int i = 0; i < all.length(); i += 2)
            out.write(Integer.parseInt(all.substring(i, i + 2), 16));
        return out.toByteArray();
    }
}
