/*
 * Provides seven hashing criteria for MobileDevice objects, each an anonymous
 * CRUDObjectHashCriteria that pairs a fixed UID with a hash of one device field, ranging from the
 * ID and name to hardware and push identifiers. A null device hashes to 0 under every criterion.
 * The four criteria for push token, Wi-Fi MAC, Bluetooth MAC and serial number also return 0 for a
 * blank value, so all devices lacking that value share hash 0. String fields hash through
 * String.hashCode, so equal strings always match but distinct strings may collide.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;

import org.apache.commons.lang.StringUtils;

public class MobileDeviceHashCriteria {

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_ID = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            // UIDs run from 1 to 7 and are distinct across the seven criteria, so a UID identifies
            // exactly one criterion.
            return 1;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            if (object == null) {
                return 0;
            }
            // The ID itself serves as the hash, e.g. a device with ID 42 hashes to 42.
            return object.getID();
        }
    };

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_NAME = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            return 2;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            if (object == null) {
                return 0;
            }
            // Devices with equal names get equal hashes, e.g. the name "a" hashes to 97.
            return object.getName().hashCode();
        }
    };

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_UUID = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            return 3;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            if (object == null) {
                return 0;
            }
            return object.getUDID().hashCode();
        }
    };

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_APNS_TOKEN = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            return 4;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            // Empty or whitespace-only tokens map to 0, the same as a null device, rather than
            // hashing the blank string.
            if (object == null || StringUtils.isBlank(object.getPushToken())) {
                return 0;
            }
            return object.getPushToken().hashCode();
        }
    };

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_WIFI_MAC = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            return 5;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            if (object == null || StringUtils.isBlank(object.getWifiMacAddress())) {
                return 0;
            }
            return object.getWifiMacAddress().hashCode();
        }
    };

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_BLUETOOTH_MAC = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            return 6;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            if (object == null || StringUtils.isBlank(object.getBluetoothMacAddress())) {
                return 0;
            }
            return object.getBluetoothMacAddress().hashCode();
        }
    };

    protected static final CRUDObjectHashCriteria<MobileDevice> HASH_BY_SERIAL_NUMBER = new CRUDObjectHashCriteria<MobileDevice>() {
        @Override
        public int getUID() {
            return 7;
        }

        @Override
        public Integer getHashForObject(MobileDevice object) {
            if (object == null || StringUtils.isBlank(object.getSerialNumber())) {
                return 0;
            }
            return object.getSerialNumber().hashCode();
        }
    };
}
