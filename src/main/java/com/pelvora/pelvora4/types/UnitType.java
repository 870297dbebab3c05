/*
 * Declares the three unit kinds, with no per-constant data or methods.
 */
package com.pelvora.pelvora4.types;

public enum UnitType {
    IP, Switchport, ServiceProperty;
    
}
