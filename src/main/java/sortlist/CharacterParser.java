package sortlist;

/**
 * Gives the spelling a name is sorted and searched by. The classic sort-list demo turns Chinese
 * names into pinyin with a character table; there is no pinyin table here, so a name's spelling is
 * the name itself and its sort letter comes from its first character (A-Z, anything else '#').
 */
public class CharacterParser {
	private static CharacterParser instance = null;

	public static CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/** The name as it is sorted and matched; no pinyin table, so the name unchanged. */
	public String getSpelling(String chs) {
		return chs == null ? "" : chs;
	}
}
