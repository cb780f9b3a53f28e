package country;

/**
 * A country the sign-in screens offer: its region, name and telephone calling code (digits,
 * without the plus). code and dialCode both hold the calling code.
 */
public class Country {
	public final String region;
	public final String name;
	public final String code;
	public final String dialCode;

	public Country(String region, String name, String dialCode) {
		this.region = region;
		this.name = name;
		this.code = dialCode;
		this.dialCode = dialCode;
	}

	@Override
	public String toString() {
		return name + " +" + dialCode;
	}
}
