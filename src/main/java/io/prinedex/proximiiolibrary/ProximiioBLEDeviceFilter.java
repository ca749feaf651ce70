/*
 * Describes which advertiser an input should match, using one identity kind fixed by the
 * constructor: iBeacon UUID/major/minor, Eddystone namespace/instance, or MAC plus a txPower for
 * generic devices. String identifiers are upper-cased when the filter is built. equals accepts
 * either another filter or a scanned device, and ProximiioBLEDevice.equals calls back into it. The
 * Parcel constructor and writeToParcel use one shared field order.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;

public class ProximiioBLEDeviceFilter implements Parcelable {
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static final Creator<ProximiioBLEDeviceFilter> CREATOR = new Creator<ProximiioBLEDeviceFilter>() {
        @Override
        public ProximiioBLEDeviceFilter createFromParcel(Parcel in) {
            return new ProximiioBLEDeviceFilter(in);
        }

        @Override
        public ProximiioBLEDeviceFilter[] newArray(int size) {
            return new ProximiioBLEDeviceFilter[size];
        }
    };
    /**
     * Decides which identifier fields are set; fields belonging to other kinds stay null or 0.
     */
    private final ProximiioInput.InputType inputType;
    private String uuid;
    private int major;
    private int minor;
    private String namespace;
    private String instanceID;
    private String mac;
    private int txPower;

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    private ProximiioBLEDeviceFilter(Parcel in) {
        // Must follow the field order of writeToParcel exactly.
        inputType = ProximiioInput.InputType.fromInt(in.readInt());
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        namespace = in.readString();
        instanceID = in.readString();
        mac = in.readString();
        txPower = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(inputType.toInt());
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(namespace);
        dest.writeString(instanceID);
        dest.writeString(mac);
        dest.writeInt(txPower);
    }

    public ProximiioInput.InputType getInputType() { return inputType; }

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getMAC() {
        return mac;
    }

    public int getTxPower() {
        return txPower;
    }

    public ProximiioBLEDeviceFilter(@NonNull String uuid, int major, int minor) {
        // A fixed locale keeps the upper-casing the same whatever the device's locale is.
        this.uuid = uuid.toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        this.inputType = ProximiioInput.InputType.IBEACON;
    }

    public ProximiioBLEDeviceFilter(@NonNull String namespace, @NonNull String instanceID) {
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        this.inputType = ProximiioInput.InputType.EDDYSTONE;
    }

    /**
     * For generic devices, setInput copies this txPower into the device so that distances can be
     * estimated.
     */
    public ProximiioBLEDeviceFilter(@NonNull String mac, int txPower) {
        this.mac = mac.toUpperCase(Locale.ENGLISH);
        this.txPower = txPower;
        this.inputType = ProximiioInput.InputType.GENERIC_BLE;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(@Nullable Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        } else if (other instanceof ProximiioBLEDeviceFilter) {
            ProximiioBLEDeviceFilter o = (ProximiioBLEDeviceFilter)other;
            // Switches on the other filter's type and also requires this filter to be of the same
            // type; generic filters must match on txPower as well as MAC.
            switch (o.inputType) {
                case IBEACON: {
                    return inputType == ProximiioInput.InputType.IBEACON && uuid.equals(o.uuid) && major == o.major && minor == o.minor;
                }
                case EDDYSTONE: {
                    return inputType == ProximiioInput.InputType.EDDYSTONE && namespace.equals(o.namespace) && instanceID.equals(o.instanceID);
                }
                case GENERIC_BLE:  {
                    return inputType == ProximiioInput.InputType.GENERIC_BLE && mac.equals(o.mac) && txPower == o.txPower;
                }
                default:
                    break;
            }
        }
        // Device values are compared exactly, with no upper-casing on this side.
        if (other instanceof ProximiioEddystone) {
            ProximiioEddystone o = (ProximiioEddystone)other;
            if (inputType == ProximiioInput.InputType.EDDYSTONE && namespace.equals(o.getNamespace()) && instanceID.equals(o.getInstanceID())) {
                return true;
            }
        } else if (other instanceof ProximiioIBeacon) {
            ProximiioIBeacon o = (ProximiioIBeacon)other;
            if (inputType == ProximiioInput.InputType.IBEACON && uuid.equals(o.getUUID()) && major == o.getMajor() && minor == o.getMinor()) {
                return true;
            }
        }
        // Reached by any device, including Eddystone and iBeacon subtypes that failed the checks
        // above. A generic filter matches on MAC alone, and txPower is ignored.
        if (other instanceof ProximiioBLEDevice) {
            ProximiioBLEDevice o = (ProximiioBLEDevice)other;
            if (inputType == ProximiioInput.InputType.GENERIC_BLE && mac.equals(o.getMAC())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Equal filters have the same type and identifiers, and fields outside the type stay null or 0.
     */
    @Override
    public int hashCode() {
        return Objects.hash(inputType, uuid, major, minor, namespace, instanceID, mac, txPower);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // iBeacon filters print "UUID, major, minor", Eddystone filters print "namespace,
        // instance", and generic filters print only the MAC.
        switch (inputType) {
            case IBEACON: {
                stringBuilder.append(getUUID());
                stringBuilder.append(", ");
                stringBuilder.append(getMajor());
                stringBuilder.append(", ");
                stringBuilder.append(getMinor());
                break;
            }
            case EDDYSTONE: {
                stringBuilder.append(getNamespace());
                stringBuilder.append(", ");
                stringBuilder.append(getInstanceID());
                break;
            }
            case GENERIC_BLE: {
                stringBuilder.append(mac);
                break;
            }
            default:
                break;
        }
        return stringBuilder.toString();
    }
}
