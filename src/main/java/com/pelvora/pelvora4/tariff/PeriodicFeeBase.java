package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class PeriodicFeeBase extends TariffEngine {
    public enum Period {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        YEAR,
    };
    protected Period period;
    protected long this_tariff_period; // unix time when our billing date is
                                       // currently
    protected boolean is_first_timer_loop = true;
    protected Database localdatabase;
    protected double fee;
    protected double promo_fee;
    protected boolean fee_adjust_proportional;
    protected boolean period_spreading;
    protected boolean period_from_absolute;
    protected int promo_period = 0;
    private static Logger logger = Logger.getLogger(PeriodicFeeBase.class);

    /**
     * get absolute unix time for current tariff period based on current time and
     * tariff period selected
     */
    protected long get_absolute_tariff_period() {
        long now = System.currentTimeMillis();
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(now);
	c1.set(Calendar.MILLISECOND, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MINUTE, 0);
        // With spreading, the fee is taken once per sub-period (a day for WEEK and MONTH, a month
        // for YEAR), so the time is only truncated to that unit and not to the start of the full
        // period.
        if (period_spreading) {
            if ((period == Period.WEEK) || (period == Period.MONTH)
                    || (period == Period.YEAR)) c1.set(Calendar.HOUR_OF_DAY, 0);
            if (period == Period.YEAR) c1.set(Calendar.DATE, 1);
        } else {
            if (period == Period.HOUR) { }
            if ((period == Period.DAY) || (period == Period.WEEK)
                    || (period == Period.MONTH) || (period == Period.YEAR)) c1
                    .set(Calendar.HOUR_OF_DAY, 0);
            // Monday is the week start; this follows the default Calendar's week rules for the
            // current locale.
            if (period == Period.WEEK) c1.set(Calendar.DAY_OF_WEEK,
                    Calendar.MONDAY);
            if ((period == Period.MONTH) || (period == Period.YEAR)) c1.set(
                    Calendar.DATE, 1);
            if (period == Period.YEAR) c1.set(Calendar.MONTH, 0);
        }
        return c1.getTimeInMillis();
    }

    /**
     * returns delta between relative and absolute tariff billing period in
     * multiples of that period
     */
    protected int get_tariff_period_delta(long relative) {
        long absolute = get_absolute_tariff_period();
        // Returns 0 only on an exact match, so a relative period that is even 1 ms behind the
        // absolute start counts as one whole period.
        if (relative == absolute) return 0;
        double l = get_period_length();
        // Rounds up, so any partial period counts as a full one. Both operands are milliseconds;
        // the length depends on the current month or year.
        return (int) Math.ceil((absolute - relative) / l);
    }

    /**
     * returns proportion remaining for current tariff period from the moment on
     */
    protected double get_proportion() {
        long now = System.currentTimeMillis();
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(now);
        if (period == Period.MONTH) {
            int max_days = c1.getActualMaximum(Calendar.DATE);
            int curr_day = c1.get(Calendar.DATE);
            // Includes today. Example: on day 10 of a 30-day month, (30 - 10 + 1) / 30 = 0.7.
            return (double) (max_days - curr_day + 1) / max_days;
        } else if (period == Period.DAY) {
            return (double) (24 - c1.get(Calendar.HOUR_OF_DAY)) / 24;
        } else if (period == Period.WEEK) {
            // Calendar numbers Sunday as 1, so subtracting 1 gives Monday 1 through Saturday 6,
            // and Sunday becomes 0 and is then mapped to 7.
            int dow = c1.get(Calendar.DAY_OF_WEEK) - 1;
            if (dow == 0) dow = 7; // Monday is 1, Sunday is 7
            // A whole week on Monday (7/7) down to 1/7 on Sunday.
            return (double) (7 - dow + 1) / 7;
        } else if (period == Period.HOUR) {
            return (double) (60 - c1.get(Calendar.MINUTE)) / 60;
        } else if (period == Period.YEAR) {
            int max_days = c1.getActualMaximum(Calendar.DAY_OF_YEAR);
            int curr_day = c1.get(Calendar.DAY_OF_YEAR);
            return (double) (max_days - curr_day + 1) / max_days;
        }
        return 1;
    }

    protected double get_spread_proportion() {
        // returns proportion of spread fee (i.e. one day of weekly or one month
        // of yearly) actually applied from start of tariff period
        if (period == Period.MONTH) {
            long now = System.currentTimeMillis();
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(now);
            int max_days = c1.getActualMaximum(Calendar.DATE);
            return 1.0 / max_days;
        } else if (period == Period.DAY) {
            return 1.0 / 24;
        } else if (period == Period.WEEK) {
            return 1.0 / 7;
        } else if (period == Period.HOUR) {
            return 1;
        } else if (period == Period.YEAR) {
            // Spreads a yearly fee over 12 monthly charges.
            return (double) 1f / 12;
        }
        return 1;
    }

    /**
     * Charges the fee from the service's account through the database RPC bridge
     * 
     * @param fee
     * @param se
     */
    protected boolean reliablyChargeFee(Database db, double fee, obj4_service se,
            obj4_tariff t, long now_t) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("user_login", "_periodic_fee_");
            map.put("ref_id", "Periodic fee tariff: '" + t.getName()
                    + "', service: " + se.getId() + ", for: "
                    + DateFormat.getInstance().format(new Date(now_t)));
            map.put("amount", "" + fee);
            map.put("account", "" + se.getAccount_id());
            // Any exception thrown here, including one from building the map, is reported only
            // through the false return.
            db.map_rpcbridge.changeBalance(map);
        } catch (Exception x) {
            return false;
        }
        return true;
    }

    protected double get_fee(obj4_service s) {
        double g_fee;
        // The promo price replaces the regular fee rather than discounting it.
        if (is_promo(s)) g_fee = promo_fee;
        else g_fee = fee;
        // Spreading takes precedence over proportional adjustment when both are set.
        if (period_spreading) return g_fee * get_spread_proportion();
        else if (fee_adjust_proportional) return g_fee * get_proportion();
        else return g_fee;
    }

    protected boolean is_promo(obj4_service s) {
        boolean is_promo = false;
        if (promo_period > 0) {
            // promotion is on for the tariff
            long now = System.currentTimeMillis();
            // The cast assumes the service's specific data is always a PFRLSpecific; any other
            // type throws ClassCastException.
            PeriodicFeeRateLimit.PFRLSpecific fvs = (PeriodicFeeRateLimit.PFRLSpecific) s.getSp();
            // The mod key holds the promo end time in ms; a missing or unparsable value gives 0,
            // which means no promo.
            long promo_ends = Utils.safeParseLong(fvs.persistent_periodinfo.getMod_key(), 0);
            if (now < promo_ends) {
                is_promo = true;
            }
        }
        return is_promo;
    }

    protected long when_promo_ends() {
        if (promo_period == 0) return 0;
        // promotion is on for the tariff hence calculate when it starts to end
        return (long) (get_period_length() * promo_period + get_absolute_tariff_period());
    }

    /**
     * Given the assumption that we take periodic fee every time stamp from the
     * account, this method will locate until when the fee can be taken
     * from the current balance
     */
    protected long fee_available_until(obj4_service se, obj4_account ac) {
        // and returns the time stamp until that is
        long paid_periods = 1 + (int) Math.floor(ac.getBalance() / fee);
        return (long) (get_absolute_tariff_period() + get_period_length() * paid_periods);
    }

    private long get_period_length() {
        // The length is first built in seconds and converted to ms below. MONTH and YEAR use the
        // length of the current month or year.
        long tp_length = 0; // in seconds
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(System.currentTimeMillis());
        if (period == Period.HOUR)
            tp_length = (long) (60 * 60);
        if (period == Period.DAY)
            tp_length = (long) (60 * 60 * 24);
        if (period == Period.WEEK)
            tp_length = (long) (60 * 60 * 24 * 7);
        if (period == Period.MONTH)
            tp_length = (long) (60 * 60 * 24 * c1
                    .getActualMaximum(Calendar.DATE));
        if (period == Period.YEAR)
            tp_length = (long) (60 * 60 * 24 * c1
                    .getActualMaximum(Calendar.DAY_OF_YEAR));
        // Converts seconds to milliseconds to match the Calendar times.
        tp_length *= 1000;
        return tp_length;
    }
}
