/*
 * Base class for data sources that keeps each source's configuration as a list of obj4_unidata
 * attribute items. init looks up the source's obj4_datasource record by id in db.cfg and adopts
 * its data list as config. It then appends ds_name and opstatus items when they are absent, and
 * caches the opstatus item so that getOpStatus and setOpStatus work on it in place. Subclasses
 * supply starting, stopping, status and auth-message handling. init must run before any method
 * that reads config.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.types.obj4_datasource;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.util.Iterator;
import java.util.Vector;

public abstract class Datasource {

    /**
     * Static fields are not overridden, so getType and getVersion as written here return these
     * base values even when a subclass declares its own.
     */
    public static String type = "abstract";
    public static String version = "0";
    public static String friendly_name = "DefaultDsName";
    /**
     * The opstatus item inside config itself, so setting its value changes the stored
     * configuration directly; it stays null until init runs.
     */
    protected obj4_unidata opstatus;
    protected String opstatus_msg;
    public obj4_datasource myself;
    public int id; // datasource id
    protected Database db;
    protected Vector<property_definition> prop_defs = new Vector<property_definition>();
    /**
     * After init this is the same list object as myself.data, so items added here also appear in
     * the datasource record.
     */
    protected Vector<obj4_unidata> config;
    protected Vector<obj4_unidata> status = new Vector<obj4_unidata>();

    /**
     * Example: ds_name_prop yields an item keyed by this id, with attribute name ds_name and
     * default_name as its value.
     */
    protected obj4_unidata property2cfgitem(property_definition dsNameProp) {
        obj4_unidata tmp = new obj4_unidata();
        tmp.setMod_key(Integer.toString(this.id));
        tmp.setMod_name(dsNameProp.getDescription());
        tmp.setAttribute_name(dsNameProp.getDbkey());
        tmp.setAttribute_value(dsNameProp.getDefault_value());
        return tmp;
    }

    public void init(Database my_db, int my_id, String default_name) {
        this.id = my_id;
        this.db = my_db;
        myself = db.cfg.Datasource.getById(id);
        this.config = myself.data;
        // register the base properties and add missing config items for them
        property_definition ds_name_prop = new property_definition("Name",
                "Data-source friendly name", "ds_name", default_name,
                property_definition.paramtype.STRING, false);
        prop_defs.add(ds_name_prop);
        // Adds the default only when no ds_name item exists, so a name already stored is kept.
        if (this.config_element(ds_name_prop.getDbkey()) == null) {
            this.config.add(property2cfgitem(ds_name_prop));
        }
        property_definition opstatus_prop = new property_definition(
                "OpStatus", "Operational status", "opstatus", "STOPPED",
                property_definition.paramtype.STRING, true);
        prop_defs.add(opstatus_prop);
        if (this.config_element(opstatus_prop.getDbkey()) == null) {
            this.config.add(property2cfgitem(opstatus_prop));
        }
        // Scans the whole list, so if several opstatus items exist the last one becomes the cached
        // reference.
        for (obj4_unidata ud : this.config) {
            if (ud.getAttribute_name().equals("opstatus")) {
                opstatus = ud;
            }
        }
    }

    public abstract String toString();
    public abstract void start() throws Exception;
    public abstract void finish();

    public String getType() { return type; }
    public String getVersion() { return version; }
    /**
     * Depends on the ds_name item that init guarantees; config_element returns the first item with
     * that name.
     */
    public String getName() { return this.config_element("ds_name").getAttribute_value(); };

    /**
     * Returns a fresh item with an empty value on every call; a subclass can override it to report
     * actual health.
     */
    public obj4_unidata getHealth() {
        obj4_unidata x = new obj4_unidata();
        x.setMod_key(Integer.toString(this.id));
        x.setMod_name("");
        x.setAttribute_name("health");
        x.setAttribute_value("");
        return x;
    }

    public String getOpStatus() {
        return opstatus != null ? opstatus.getAttribute_value() : null;
    }

    public void setOpStatus(String x) {
        if (opstatus != null)
            opstatus.setAttribute_value(x);
    }

    public String getOpstatus_msg() {
        return opstatus_msg;
    }

    /**
     * Applies only ds_name entries, copying each value onto the matching stored item and creating
     * that item if it is absent; other attributes are ignored, and the result is true in every
     * case.
     */
    public boolean set_cfg(Vector<obj4_unidata> new_cfg) {
        for (obj4_unidata x : new_cfg ) {
            if ( x.getAttribute_name().equals("ds_name") ) {
                obj4_unidata tmp = lookup_cfg_element(x);
                tmp.setAttribute_value(x.getAttribute_value());
            }
        }
        return true;
    }

    /**
     * With no early break, the last item whose name matches wins. When nothing matches, it appends
     * a new item that copies key, module name and attribute name but has no value, so the caller
     * has to set the value.
     */
    protected obj4_unidata lookup_cfg_element(obj4_unidata new_element)
    {
        obj4_unidata tmp = null;
        for ( obj4_unidata y : config ) {
            if ( y.getAttribute_name().equals(new_element.getAttribute_name()))
                tmp = y;
        }
        if ( tmp == null ) {
            tmp = new obj4_unidata();
            tmp.setMod_key(new_element.getMod_key());
            tmp.setMod_name(new_element.getMod_name());
            tmp.setAttribute_name(new_element.getAttribute_name());
            config.add(tmp);
        }
        return tmp;
    }

    public abstract Vector<obj4_unidata> status();

    /**
     * Unlike lookup_cfg_element, this returns the first match and never creates an item; it
     * returns null when config is unset or the name is absent.
     */
    protected obj4_unidata config_element(String s) {
        if (this.config != null)
            for (obj4_unidata x: this.config)
                if (x.getAttribute_name().equals(s))
                    return x;
        return null;
    }

    public abstract String[] try_start();
    public abstract String[] try_stop();
    public abstract Vector<obj4_unidata> getTypeAndVersion();

    public Vector<obj4_unidata> getCfgOptions() {
        return new Vector<obj4_unidata>();
    }

    protected obj4_unidata createUnidata(String modKey, String modName, String name, String value) {
        obj4_unidata tmp = new obj4_unidata();

        tmp.setMod_key(modKey);
        tmp.setMod_name(modName);
        tmp.setAttribute_name(name);
        tmp.setAttribute_value(value);
        return tmp;
    }

    /**
     * Forwarding an information about authorization action (see
     * {@link com.pelvora.pelvora4.datasource.DsAuthorizationInfo.AuthAction})
     * on specific accounting unit to the datasource
     */
    public abstract boolean forwardAuthActionMessage(UnitAuthInfo info);

    /**
     * Type of enabled feedback channel
     */
    public enum FeedbackPolicy {
        DISABLED, PERMIT, DENY, UNSPEC
    }

    /**
     * Default: disabled <br>
     */
    public FeedbackPolicy hasFeedbackChannel() {
        // The base class reports no feedback channel; a subclass returns another policy to
        // advertise one.
        return FeedbackPolicy.DISABLED;
    }

    // Holds authorization back-channel state.
    abstract class AuthState {
        /**
         * Copies the action at creation time and records that moment in epoch milliseconds, so
         * current_action can later differ from ai.action.
         */
        public AuthState(DsAuthorizationInfo a) { ai = a; current_action = a.action; changed = System.currentTimeMillis(); };
        public DsAuthorizationInfo ai;
        public DsAuthorizationInfo.AuthAction current_action;
        public long changed;
    }

}
