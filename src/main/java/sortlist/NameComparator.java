package sortlist;

import java.util.Comparator;

/** Orders rows by sort letter, A to Z with "#" last, then by name within a letter. */
public class NameComparator implements Comparator<CityEntry> {

	public int compare(CityEntry o1, CityEntry o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		} else if (o1.getSortLetters().equals("#")) {
			return 1;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
