/*
 * Checks that sixteen bits written one at a time are packed most significant bit first into two
 * bytes, and that the reader returns the same sequence and then zeros once the bytes run out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bit writer and reader that saved games and every server message go through. */
public class BitCodecTest {
    @Test
    public void bitsWrittenAreReadBackInOrderMsbFirst() throws Exception {
        BitWriter writer = new BitWriter();
        byte[] bits = { 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1 };
        for (int i = 0; i < bits.length; i++) {
            writer.writeBit(bits[i]);
        }
        byte[] bytes = writer.toByteArray();
        // The first eight bits 1,0,1,1,0,0,1,0 make 0xB2 and the next eight 0,1,1,1,1,0,0,1 make
        // 0x79.
        assertArrayEquals(new byte[] { (byte) 0xB2, 0x79 }, bytes);

        BitReader reader = new BitReader(bytes);
        for (int i = 0; i < bits.length; i++) {
            assertEquals("bit " + i, bits[i], reader.readBit());
        }
        assertEquals("past the end reads zeros", 0, reader.readBit());
    }
}
