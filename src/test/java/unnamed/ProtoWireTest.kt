/*
 * Every reader here returns the next read position and leaves what it decoded in one shared
 * DecodeRegisters. The fields intValue, longValue, objectValue and recursionDepth are each read
 * straight after the call that filled them, because the next call overwrites them. Parsed messages
 * are inspected through their unknown field store as pairs of raw tag and value. Errors are
 * compared by the message text of the ProtoParseException factories.
 */
package unnamed

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** The protobuf wire decoding and encoding helpers of [SdkHelpers]: `mvn -B test -Dtest=ProtoWireTest`. */
class ProtoWireTest {
    private val r = DecodeRegisters()
    private val schema = MessageSchemaImpl()

    /**
     * Ints let byte literals above 0x7F be written without casts, and each one is truncated to its
     * low eight bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun seq(vararg b: Int) = bytes(*b).let { ByteSequence.copyOf(it, 0, it.size) }
    private fun fields(m: Any) = (m as MessageInstance).unknownFields.fields
    /**
     * Failures are matched on message text, since a fresh exception from the same factory is not
     * the same object.
     */
    private fun fails(expected: ProtoParseException, block: () -> Unit) =
        assertEquals(expected.message, assertThrows(ProtoParseException::class.java) { block() }.message)
    /**
     * The tag counts as already read. Parsing starts at index 0 of the bytes that follow it, and
     * the result is the next position.
     */
    private fun unknown(tag: Int, vararg b: Int): Int =
        SdkHelpers.parseUnknownField(tag, bytes(*b), 0, b.size, UnknownFieldStore.create(), r)

    // One junk byte before and after, so positions are checked from a non-zero start: (value, next position).
    private fun varint32(vararg b: Int) = SdkHelpers.readVarint32(bytes(0x7F, *b, 0x55), 1, r).let { r.intValue to it }
    private fun varint64(vararg b: Int) = SdkHelpers.readVarint64(bytes(0x7F, *b, 0x55), 1, r).let { r.longValue to it }

    @Test
    fun readsVarints() {
        // The value 5 fits in one byte, so the next position is 2. The value 300 is AC 02, since
        // 0x2C + 2×128 = 300.
        assertEquals(5 to 2, varint32(0x05))
        assertEquals(300 to 3, varint32(0xAC, 0x02))
        assertEquals(16384 to 4, varint32(0x80, 0x80, 0x01))
        assertEquals(0x0FFFFFFF to 5, varint32(0xFF, 0xFF, 0xFF, 0x7F))
        // A fifth byte of 0x08 shifted left by 28 sets bit 31, giving Int.MIN_VALUE. A fifth byte
        // of 0x0F sets all 32 bits, giving -1.
        assertEquals(Int.MIN_VALUE to 6, varint32(0x80, 0x80, 0x80, 0x80, 0x08))
        assertEquals(-1 to 6, varint32(0xFF, 0xFF, 0xFF, 0xFF, 0x0F))
        // Over-long: bytes after the fifth are skipped; -1 as an int64 is ten bytes.
        assertEquals(300 to 7, varint32(0xAC, 0x82, 0x80, 0x80, 0x80, 0x00))
        // The over-long 300 still decodes as 0x2C + 2×128 and ends at 1 + 6 = 7. The ten-byte -1
        // ends at 1 + 10 = 11.
        assertEquals(-1 to 11, varint32(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01))
        // The slow path is given the first byte; pos points at the second.
        assertEquals(1, SdkHelpers.readVarint32Slow(0xAC.toByte().toInt(), bytes(0x02), 0, r))
        // The first byte 0xAC arrives sign-extended as -84 and is combined with the 02 read at
        // position 0, giving 300.
        assertEquals(300, r.intValue)

        assertEquals(127L to 2, varint64(0x7F))
        assertEquals(300L to 3, varint64(0xAC, 0x02))
        // A fifth byte of 0x10 shifted left by 28 is 1 shl 32, which is beyond int range.
        assertEquals((1L shl 32) to 6, varint64(0x80, 0x80, 0x80, 0x80, 0x10))
        assertEquals(-1L to 11, varint64(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01))
    }

    @Test
    fun readsLittleEndianValues() {
        // Bytes are taken low first from the given offset, so starting at 1, the bytes 01 02 03 04
        // read as 0x04030201.
        assertEquals(0x04030201, SdkHelpers.readLittleEndianInt(bytes(0x00, 0x01, 0x02, 0x03, 0x04), 1))
        assertEquals(0xBBAA9988L.toInt(), SdkHelpers.readLittleEndianInt(bytes(0x88, 0x99, 0xAA, 0xBB), 0))
        assertEquals(0x0807060504030201L, SdkHelpers.readLittleEndianLong(bytes(0, 1, 2, 3, 4, 5, 6, 7, 8), 1))
        val high = bytes(0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF)
        // A set top bit in the last byte makes the result negative as a signed value.
        assertEquals(0xFFEEDDCCBBAA9988UL.toLong(), SdkHelpers.readLittleEndianLong(high, 0))
    }

    @Test
    fun readsLengthPrefixedBytes() {
        // Returns the position after the payload, 1 + 1 + 3 = 5, and leaves a copy of the bytes in
        // objectValue.
        assertEquals(5, SdkHelpers.readLengthPrefixedBytes(bytes(0x7F, 0x03, 0x61, 0x62, 0x63, 0x7F), 1, r))
        assertEquals(seq(0x61, 0x62, 0x63), r.objectValue)
        assertEquals(2, SdkHelpers.readLengthPrefixedBytes(bytes(0x7F, 0x00, 0x7F), 1, r))
        // A zero length gives the shared EMPTY sequence rather than a new one.
        assertSame(ByteSequence.EMPTY, r.objectValue)
        // A length that decodes to -1 fails as negativeSize. A length running past the end fails
        // as truncatedMessage.
        fails(ProtoParseException.negativeSize()) { SdkHelpers.readLengthPrefixedBytes(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F, 0), 0, r) }
        fails(ProtoParseException.truncatedMessage()) { SdkHelpers.readLengthPrefixedBytes(bytes(0x03, 0x61, 0x62), 0, r) }
    }

    @Test
    fun parsesMessageWithEveryWireType() {
        val body = bytes(
            0x08, 0xAC, 0x02, // 1: varint 300
            0x11, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x88, // 2: fixed64
            0x1A, 0x02, 0x68, 0x69, // 3: bytes "hi"
            0x23, 0x08, 0x07, 0x24, // 4: group holding field 1 = 7
            0x2D, 0x01, 0x02, 0x03, 0x84, // 5: fixed32
            0x32, 0x00, // 6: empty bytes
        )
        // The length byte counts only the body, so the trailing 08 01 must be left unread.
        val data = bytes(0x7F, body.size) + body + bytes(0x08, 0x01) // trailing field beyond the length
        val message = MessageInstance()
        // Returns 1 + 1 + body.size, places the message itself in objectValue and brings the depth
        // back to 0.
        assertEquals(2 + body.size, SdkHelpers.parseLengthPrefixedMessage(message, schema, data, 1, data.size, r))
        assertSame(message, r.objectValue)
        assertEquals(0, r.recursionDepth)
        val f = fields(message)
        // Each field keeps its raw tag. A varint is stored as Long, fixed64 as Long, bytes as
        // ByteSequence, a group as a nested store and fixed32 as Int.
        assertEquals(listOf(0x08, 0x11, 0x1A, 0x23, 0x2D, 0x32), f.map { it.first })
        assertEquals(300L, f[0].second)
        // Fixed-width values are little-endian, so the final 0x88 becomes the top byte and the
        // Long is negative.
        assertEquals(0x8807060504030201UL.toLong(), f[1].second)
        assertEquals(seq(0x68, 0x69), f[2].second)
        assertEquals(listOf(0x08 to 7L), (f[3].second as UnknownFieldStore).fields)
        assertEquals(0x84030201L.toInt(), f[4].second)
        assertSame(ByteSequence.EMPTY, f[5].second)

        // A two-byte length (80 01 = 128) takes the slow varint path.
        val big = bytes(0x80, 0x01, 0x0A, 0x7E) + ByteArray(126) { it.toByte() }
        val bigMessage = MessageInstance()
        // Two length bytes plus 128 message bytes make 130. Inside, 0A 7E is field 1 carrying 126
        // bytes.
        assertEquals(130, SdkHelpers.parseLengthPrefixedMessage(bigMessage, schema, big, 0, big.size, r))
        assertEquals(listOf(0x0A to ByteSequence.copyOf(big, 4, 126)), fields(bigMessage))
        // The length is bounded by limit, not by the array.
        fails(ProtoParseException.truncatedMessage()) { SdkHelpers.parseLengthPrefixedMessage(MessageInstance(), schema, data, 1, 20, r) }
        // A length that decodes to -1 is reported here as truncation, not as negativeSize.
        fails(ProtoParseException.truncatedMessage()) {
            SdkHelpers.parseLengthPrefixedMessage(MessageInstance(), schema, bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F, 0), 0, 6, r)
        }
    }

    @Test
    fun rejectsBadUnknownFields() {
        fails(ProtoParseException.invalidTag()) { unknown(0x00, 0x01) } // field number 0
        // Wire types 4, 6 and 7, taken as tag & 7, are refused. Type 4 here is an end-group tag
        // with no group open, and 6 and 7 are undefined.
        for (tag in listOf(0x0C, 0x0E, 0x0F)) fails(ProtoParseException.invalidTag()) { unknown(tag, 0x01) }
        // These are field-1 bytes with a length of -1, and then with 3 bytes promised but only 2
        // present.
        fails(ProtoParseException.negativeSize()) { unknown(0x0A, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F) }
        fails(ProtoParseException.truncatedMessage()) { unknown(0x0A, 0x03, 0x61, 0x62) }
        fails(ProtoParseException.parseFailure()) { unknown(0x0B, 0x08, 0x01) } // group without its end tag
        fails(ProtoParseException.invalidTag()) { unknown(0x0B, 0x08, 0x01, 0x14) } // another field's end tag
    }

    @Test
    fun parsesRepeatedMessagesAndGroupsUntilAnotherTag() {
        val out = ProtoArrayList()
        val messages = bytes(0x02, 0x08, 0x01, 0x0A, 0x02, 0x08, 0x02, 0x0A, 0x00, 0x12, 0x00)
        // The first message's tag 0A is already consumed, so the data starts at its length.
        // Parsing repeats while the next tag is 0A and returns 9, the index of the 0x12 tag.
        assertEquals(9, SdkHelpers.parseRepeatedMessage(schema, 0x0A, messages, 0, messages.size, out, r))
        assertEquals(listOf(listOf(0x08 to 1L), listOf(0x08 to 2L), listOf()), out.map { fields(it) })
        assertSame(out[2], r.objectValue)
        // Messages are frozen once parsed, so adding a field afterwards throws.
        assertThrows(UnsupportedOperationException::class.java) { (out[0] as MessageInstance).unknownFields.storeField(8, 3L) }

        val groups = ProtoArrayList()
        val data = bytes(0x08, 0x01, 0x0C, 0x0B, 0x08, 0x02, 0x0C, 0x0B, 0x0C, 0x10, 0x05)
        // Each group ends at 0C, and a following 0B starts another. The 0x10 at index 9 ends the
        // list, and its index is returned.
        assertEquals(9, SdkHelpers.parseRepeatedGroup(schema, 0x0B, data, 0, data.size, groups, r))
        assertEquals(listOf(listOf(0x08 to 1L), listOf(0x08 to 2L), listOf()), groups.map { fields(it) })
        // The last parsed element stays in objectValue, and the depth returns to 0.
        assertSame(groups[2], r.objectValue)
        assertEquals(0, r.recursionDepth)
    }

    @Test
    fun limitsNestingToOneHundredLevels() {
        val tooDeep = "Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit."
        // Nested unknown groups of field 1 (0B ... 0C): 99 levels parse, 100 do not.
        fun groups(levels: Int) = ByteArray(levels - 1) { 0x0B } + ByteArray(levels) { 0x0C }
        // There are levels - 1 start tags because the outermost start is passed as the tag
        // argument, then one end tag per level. So 99 levels is 98 + 99 = 197 bytes, all consumed.
        val ok = groups(99)
        assertEquals(ok.size, SdkHelpers.parseUnknownField(0x0B, ok, 0, ok.size, UnknownFieldStore.create(), r))
        assertEquals(0, r.recursionDepth)
        val deep = groups(100)
        fails(ProtoParseException(tooDeep)) { SdkHelpers.parseUnknownField(0x0B, deep, 0, deep.size, UnknownFieldStore.create(), r) }

        r.recursionDepth = 98
        // Entering at depth 98 succeeds and restores 98. At 99 the nested parse throws, and a
        // length-prefixed message checks against the same limit.
        assertEquals(1, SdkHelpers.parseNestedMessage(MessageInstance(), schema, bytes(0x0C), 0, 1, 0x0C, r))
        assertEquals(98, r.recursionDepth)
        r.recursionDepth = 99
        fails(ProtoParseException(tooDeep)) { SdkHelpers.parseNestedMessage(MessageInstance(), schema, bytes(0x0C), 0, 1, 0x0C, r) }
        r.recursionDepth = 99
        fails(ProtoParseException(tooDeep)) { SdkHelpers.parseLengthPrefixedMessage(MessageInstance(), schema, bytes(0x00), 0, 1, r) }
    }

    @Test
    fun encodesLengthDelimitedField() {
        // Reads the tag back with readVarint32, then has parseUnknownField consume the rest. This
        // shows the output is exactly one well-formed field.
        fun decode(buffer: ByteBuffer): Pair<ByteArray, UnknownFieldStore> {
            val out = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val store = UnknownFieldStore.create()
            val pos = SdkHelpers.readVarint32(out, 0, r)
            assertEquals(out.size, SdkHelpers.parseUnknownField(r.intValue, out, pos, out.size, store, r))
            return out to store
        }
        val (small, smallStore) = decode(SdkHelpers.encodeLengthDelimitedField(TaggedBuffer(3, ByteBuffer.wrap(bytes(0x61, 0x62, 0x63)))))
        // Field 3 with wire type 2 gives the tag 3×8 + 2 = 0x1A, followed by the length 3.
        assertArrayEquals(bytes(0x1A, 0x03, 0x61, 0x62, 0x63), small)
        assertEquals(listOf(0x1A to seq(0x61, 0x62, 0x63)), smallStore.fields)

        // 300 payload bytes after two skipped ones: the length is AC 02 and the payload keeps its position.
        val payload = ByteBuffer.wrap(ByteArray(302) { it.toByte() }).position(2)
        val (big, bigStore) = decode(SdkHelpers.encodeLengthDelimitedField(TaggedBuffer(15, payload)))
        // Field 15 gives the tag 15×8 + 2 = 122 = 0x7A, and the length 300 is AC 02. The payload
        // begins with byte value 2, because the buffer's position is 2. In total 1 + 2 + 300 = 303
        // bytes.
        assertArrayEquals(bytes(0x7A, 0xAC, 0x02, 0x02, 0x03), big.copyOf(5))
        assertEquals(303, big.size)
        assertEquals(listOf(0x7A to ByteSequence.copyOf(payload.array(), 2, 300)), bigStore.fields)
        // Encoding reads the payload without moving the source buffer's position.
        assertEquals(2, payload.position())

        // Field 1 with an empty buffer throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SdkHelpers.encodeLengthDelimitedField(TaggedBuffer(1, ByteBuffer.allocate(0))) }
    }
}
