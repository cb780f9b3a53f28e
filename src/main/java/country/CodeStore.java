package country;

import android.content.Context;

import java.util.Locale;

import net.zalvelix.plus.wiflyhome;

/**
 * The calling code the sign-in screens start from.
 */
public class CodeStore {
	/** The calling code of the phone's region, or the first country's. */
	public static String getDefaultCode(Context context) {
		String region = Locale.getDefault().getCountry();
		for (Country c : CountryAdapter.COUNTRIES) {
			if (c.region.equals(region)) {
				return c.dialCode;
			}
		}
		return CountryAdapter.COUNTRIES[0].dialCode;
	}

	/** The calling code saved at the last sign-in, else the default one. */
	public static String getCode(Context context) {
		String saved = wiflyhome.getLoginPrefs().getString("LOGIN_COUNTRYCODE", "");
		if (saved.startsWith("+")) {
			saved = saved.substring(1);
		}
		return saved.isEmpty() ? getDefaultCode(context) : saved;
	}
}
