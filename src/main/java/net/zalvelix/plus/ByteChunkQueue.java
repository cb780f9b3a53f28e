/*
 * First-in, first-out queue of byte arrays: push copies each chunk in and pop hands chunks out
 * oldest first. Running byte and chunk counts are kept in step with the list, and every method
 * other than the constructor synchronizes on the instance.
 */
package net.zalvelix.plus;

import java.util.LinkedList;

public class ByteChunkQueue {
	int totalBytes;
	int count;

	int type;

	LinkedList<byte[]> chunks;

	public ByteChunkQueue() {
		totalBytes = 0;
		count = 0;
		type = 0;
		chunks = new LinkedList<byte[]>();
	}

	/**
	 * Appends a copy of the first length bytes of buffer; ignored once more
	 * than 128 KiB are queued.
	 */
	public synchronized void push(int frame_type, byte[] buffer, int length) {
		// The cap is checked before adding, so totalBytes can pass 128 KiB by up to one chunk;
		// later pushes are then dropped until pop or clear lowers it.
		if (totalBytes > 128*1024) {
			return;
		}
		
		type = frame_type;
		totalBytes += length;

		count++;

		byte[] data = new byte[length];
		// length must not exceed buffer.length, or arraycopy throws before anything is queued.
		System.arraycopy(buffer, 0, data, 0, length);
		chunks.addLast(data);
	}

	public synchronized int getCount() {
		return count;
	}

	public synchronized boolean isEmpty() {
		return chunks.isEmpty();
	}

	public synchronized void clear() {
		if (!chunks.isEmpty()) {
			chunks.clear();
		}
		totalBytes = 0;
		count = 0;
	}

	public synchronized byte[] pop() {
		// Returns null instead of waiting when nothing is queued.
		if (chunks.isEmpty()) {
			return null;
		} else {
			byte[] data = (byte[]) chunks.removeFirst();
			totalBytes -= data.length;
			count--;
			return data;
		}
	}
}
