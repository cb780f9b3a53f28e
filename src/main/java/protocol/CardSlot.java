/*
 * Plain mutable holder: the constructor takes group, index and owner, starts both flags false and
 * the counter at zero, and allocates two zeroed 4-byte buffers.
 */
package protocol;

import java.util.Arrays;

public class CardSlot {
	public int group;
	public int index;
	public Object owner;
	public boolean flagOne;
	public boolean flagTwo;
	public int counter;
	public byte[] dataA;
	public byte[] dataB;

	public CardSlot(int group, int index, Object owner) {
		this.flagOne = false;
		this.flagTwo = false;
		this.counter = 0;
		this.dataA = new byte[4];
		this.dataB = new byte[4];
		this.group = group;
		this.index = index;
		this.owner = owner;
		Arrays.fill(dataA,(byte) 0);
	}

}
