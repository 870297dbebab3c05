// Stand-in for the unavailable and.util library: rounding of amounts.
package and.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utilities {
	/** Rounds half up to the given number of decimals. */
	public static double round(double value, int decimals) {
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
