package country;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The country list of the sign-in screens' calling-code spinner.
 */
public class CountryAdapter extends ArrayAdapter<Country> {
	static final Country[] COUNTRIES = {
			new Country("CN", "China", "86"),
			new Country("US", "United States", "1"),
			new Country("GB", "United Kingdom", "44"),
			new Country("DE", "Germany", "49"),
			new Country("FR", "France", "33"),
			new Country("JP", "Japan", "81"),
			new Country("KR", "Korea", "82"),
			new Country("TW", "Taiwan", "886"),
			new Country("HK", "Hong Kong", "852"),
			new Country("SG", "Singapore", "65"),
			new Country("AU", "Australia", "61"),
			new Country("IN", "India", "91"),
	};

	public CountryAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item, COUNTRIES);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/** The list position of a calling code; 0 when it is not listed. */
	public static int positionOf(String dialCode) {
		for (int i = 0; i < COUNTRIES.length; i++) {
			if (COUNTRIES[i].dialCode.equals(dialCode)) {
				return i;
			}
		}
		return 0;
	}
}
