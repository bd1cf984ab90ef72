/**
 * Reads individual bits from a byte array, MSB-first.
 */
final class BitReader {

	private byte[] data;
	private int byteIndex = 0;
	private int bitIndex = 0;
	private byte currentByte = 0;

	/**
	 * Needs a non-empty array, because the first byte is loaded at once.
	 */
	BitReader(byte[] data) {
		this.data = data;
		currentByte = data[0];
	}

	final int readBit() {
		// The mask drops the sign bits that the shift copies in, so byte 0x80 yields 1.
		int bit = (currentByte >> 7) & 1;
		currentByte <<= 1;
		if (bitIndex++ == 7) {
			byteIndex++;
			// After the last byte, every further bit reads as 0.
			if (byteIndex > data.length - 1) {
				currentByte = 0;
			} else {
				currentByte = data[byteIndex];
				bitIndex = 0;
			}
		}
		return bit;
	}
}
