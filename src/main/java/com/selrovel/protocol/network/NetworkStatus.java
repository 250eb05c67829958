package com.selrovel.protocol.network;

import com.selrovel.protocol.util.ProtocolUtils;

/** The device's network, as ProtocolUtils.getNetworkState reads it. */
public class NetworkStatus {

    public enum NetworkType {
        NONE("none", 0), G2("2G", 2), G3("3G", 3), G4("4G", 4), UNKNOWN("unknown", 0), WIFI("wifi", 4);

        /** The "net-type" header value. */
        public final String typeName;
        /** Cellular generation; Wi-Fi counts as 4 (a fast link), NONE and UNKNOWN as 0. */
        final int generation;

        NetworkType(String typeName, int generation) {
            this.typeName = typeName;
            this.generation = generation;
        }

        /** "2G", "3G" or "4G" (ProtocolUtils.getNetworkGeneration); anything else is UNKNOWN. */
        public static NetworkType fromGeneration(String generation) {
            for (NetworkType t : values()) {
                if (t.generation > 0 && t != WIFI && t.typeName.equals(generation)) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    public static class NetworkState {
        public volatile boolean connected;
        /** Wi-Fi SSID or SIM operator; "none" offline, "unknown" when nameless. */
        public volatile String name;
        public volatile NetworkType type;

        public NetworkState(NetworkType type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getGeneration() {
            return type.generation;
        }

        /** Reads the current network again. */
        public void refresh() {
            NetworkState now = ProtocolUtils.getNetworkState(null);
            connected = now.connected;
            name = now.name;
            type = now.type;
        }

        @Override
        public String toString() {
            return type.typeName + "/" + name + (connected ? " connected" : " disconnected");
        }
    }
}
