/*
 * Parses protocol-buffer wire data into messages that keep every field as an unknown field.
 * MessageSchemaImpl.mergeFrom hands the byte range to parseGroup. parseGroup reads each tag varint
 * into DecodeRegisters and lets SdkHelpers.parseUnknownField store the field and move the position
 * on. The registers carry each read's result back to the loop. After parsing, makeImmutable
 * freezes the message's UnknownFieldStore, and any later store throws.
 */
package unnamed

import java.io.IOException
import java.nio.ByteBuffer

/** What a wire read leaves for its caller. */
class DecodeRegisters {
    /**
     * parseGroup reads the tag from here right after readVarint32 returns.
     */
    @JvmField var intValue = 0
    @JvmField var longValue = 0L
    @JvmField var objectValue: Any? = null
    @JvmField var recursionDepth = 0
}

class ProtoParseException(message: String) : IOException(message) {
    companion object {
        @JvmStatic fun negativeSize() =
            ProtoParseException("CodedInputStream encountered an embedded string or message which claimed to have negative size.")

        @JvmStatic fun truncatedMessage() =
            ProtoParseException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.")

        @JvmStatic fun invalidTag() = ProtoParseException("Protocol message contained an invalid tag (zero).")

        @JvmStatic fun parseFailure() = ProtoParseException("Failed to parse the message.")
    }
}

/** An immutable run of bytes, equal by content. */
class ByteSequence private constructor(private val bytes: ByteArray) {
    /**
     * Equality compares contents rather than identity, so two copies of the same bytes are equal
     * and hash alike.
     */
    override fun equals(other: Any?) = other is ByteSequence && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmField val EMPTY = ByteSequence(ByteArray(0))

        // The range is copied, so later changes to the source array do not reach the sequence. An
        // end past the array throws IndexOutOfBoundsException, and a negative length throws
        // IllegalArgumentException.
        @JvmStatic fun copyOf(bytes: ByteArray, offset: Int, length: Int) = ByteSequence(bytes.copyOfRange(offset, offset + length))
    }
}

/** The fields a message read and did not know, in order: (tag, value). */
class UnknownFieldStore private constructor() {
    val fields = ArrayList<Pair<Int, Any>>()
    /**
     * One-way: once makeImmutable clears this flag, nothing sets it back.
     */
    private var mutable = true

    fun storeField(tag: Int, value: Any) {
        // Duplicate tags are all kept, in the order they arrive.
        if (!mutable) throw UnsupportedOperationException()
        fields.add(tag to value)
    }

    fun makeImmutable() {
        mutable = false
    }

    companion object {
        @JvmStatic fun create() = UnknownFieldStore()
    }
}

interface MessageSchema {
    fun newInstance(): MessageInstance

    fun makeImmutable(message: Any)

    fun mergeFrom(message: Any, data: ByteArray, from: Int, to: Int, registers: DecodeRegisters)
}

/** A message that keeps every field it reads. */
class MessageInstance {
    val unknownFields = UnknownFieldStore.create()
}

/** The project's schema: every field is kept as an unknown field of the message. */
class MessageSchemaImpl : MessageSchema {
    override fun newInstance() = MessageInstance()

    override fun makeImmutable(message: Any) = (message as MessageInstance).unknownFields.makeImmutable()

    override fun mergeFrom(message: Any, data: ByteArray, from: Int, to: Int, registers: DecodeRegisters) {
        parseGroup(message, data, from, to, 0, registers)
    }

    /** Reads fields up to [limit], or up to [endGroupTag] when it is not 0; gives the position after. */
    fun parseGroup(message: Any, data: ByteArray, from: Int, limit: Int, endGroupTag: Int, registers: DecodeRegisters): Int {
        var pos = from
        // Each pass consumes one whole field, its tag and its value, so pos only moves forward.
        while (pos < limit) {
            pos = SdkHelpers.readVarint32(data, pos, registers)
            // A matching end-group tag returns at once, with the position just after that tag.
            if (endGroupTag != 0 && registers.intValue == endGroupTag) return pos
            // The position after the field becomes the next starting point. limit is passed so
            // that the field is read within the range.
            pos = SdkHelpers.parseUnknownField(registers.intValue, data, pos, limit, (message as MessageInstance).unknownFields, registers)
        }
        // This fails when the last field ran past limit, or when an end-group tag was expected but
        // limit came first. For example, with from 0 and limit 4, a field ending at 5 throws,
        // while fields ending exactly at 4 return 4.
        if (pos != limit || endGroupTag != 0) throw ProtoParseException.parseFailure()
        return pos
    }
}

interface ProtoList

class ProtoArrayList : ArrayList<Any>(), ProtoList

/** A field number and its payload. */
class TaggedBuffer(@JvmField val fieldNumber: Int, @JvmField val payload: ByteBuffer)

object Checks {
    /**
     * require throws IllegalArgumentException on false, and check in checkState throws
     * IllegalStateException.
     */
    @JvmStatic fun checkArgument(condition: Boolean) = require(condition)

    @JvmStatic fun checkState(condition: Boolean) = check(condition)
}
