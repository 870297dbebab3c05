package com.pelvora.pelvora4.types;

public enum NasType {
    /**
     * PPP is the only subtype in the nested VPNServerSubType.
     */
    VPNServer, PCFirewall, Mikrotik;

    public enum VPNServerSubType {
        PPP
    }
}
