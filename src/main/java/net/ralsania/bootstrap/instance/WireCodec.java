package net.ralsania.bootstrap.instance;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless encoder/decoder for the single-instance wire frames and the small control
 * strings they carry. Each frame on the channel is prefixed with its explicit length.
 */
public final class WireCodec {

	private WireCodec() {
	}

	/** Magic first line identifying a Ralsania single-instance endpoint. */
	public static final String PROTOCOL = "RALSANIA-INSTANCE";

	/** Wire-format version. */
	public static final int VERSION = 1;

	/** Request: deliver these parameters as a launch. */
	public static final String OPEN = "OPEN";

	/** Reply: the launch was accepted. */
	public static final String ACCEPTED = "ACCEPTED";

	/** Reply: the instance is closing. */
	public static final String CLOSING = "CLOSING";

	/** Reply: the instance is busy. */
	public static final String BUSY = "BUSY";

	/** Reply: denied, followed by one of the {@code DENIED_*} reasons. */
	public static final String DENIED = "DENIED";

	/** Busy state: the instance is starting. */
	public static final String STATE_STARTING = "STARTING";

	/** Busy state: launches are queued. */
	public static final String STATE_QUEUED = "QUEUED";

	public static final String DENIED_TOKEN = "token";

	public static final String DENIED_VERSION = "version";

	public static final String DENIED_LIMIT = "limit";

	public static final String DENIED_REQUEST = "request";

	/** Widest launch accepted. */
	public static final int MAX_PATHS = 256;

	/** Longest encoded parameter accepted. */
	public static final int MAX_PATH_BYTES = 32768;

	/** Largest single frame accepted. */
	public static final int MAX_FRAME_BYTES = 8454144;

	/** The handshake line identifying this endpoint and version. */
	public static String hello(final String aToken) {
		return PROTOCOL + " " + VERSION + '\n' + aToken;
	}

	/** Encodes a launch request carrying one parameter per line. */
	public static String open(final List<String> aPaths) {
		// The parameter count follows the command, so a reader can check the number of lines that
		// follow against it.
		final StringBuilder builder = new StringBuilder(OPEN).append('\n').append(aPaths.size());
		for (final String path : aPaths)
			builder.append('\n').append(path);
		return builder.toString();
	}

	/** Splits a frame into lines, stripping a trailing carriage return from each. */
	public static List<String> lines(final String aFrame) {
		// The negative limit keeps trailing empty strings, so a frame ending in a newline yields a
		// final empty line rather than dropping it.
		final String[] parts = aFrame.split("\n", -1);
		final List<String> out = new ArrayList<>();
		for (final String part : parts)
			out.add(part.endsWith("\r") ? part.substring(0, part.length() - 1) : part);
		return out;
	}

	/** Writes one frame: a 4-byte big-endian length, then the UTF-8 body. */
	public static void write(final ByteChannel aChannel, final String aBody) throws IOException {
		final byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
		// The cap applies to the UTF-8 byte count, not the character count, so a string of
		// multibyte characters reaches it sooner.
		if (body.length > MAX_FRAME_BYTES)
			throw new IOException("frame of " + body.length + " bytes exceeds the cap");
		final ByteBuffer buffer = ByteBuffer.allocate(4 + body.length);
		buffer.putInt(body.length).put(body).flip();
		// A single write may send only part of the buffer, so writing repeats until the length
		// prefix and body have all gone out.
		while (buffer.hasRemaining())
			aChannel.write(buffer);
	}

	/** Reads one frame, allocating only after the length has been bounds-checked. */
	public static String read(final ByteChannel aChannel) throws IOException {
		final ByteBuffer header = ByteBuffer.allocate(4);
		readFully(aChannel, header);
		// The length is a signed int, so a sender writing a value with the top bit set yields a
		// negative length, which is rejected along with oversized ones before any allocation.
		final int length = header.flip().getInt();
		if (length < 0 || length > MAX_FRAME_BYTES)
			throw new IOException("frame length " + length + " exceeds the cap");
		final ByteBuffer body = ByteBuffer.allocate(length);
		readFully(aChannel, body);
		return new String(body.array(), 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * Loops because a channel read may fill only part of the buffer; a negative count means end of
	 * stream, so a frame cut short raises EOFException instead of returning partial data.
	 */
	private static void readFully(final ByteChannel aChannel, final ByteBuffer aBuffer) throws IOException {
		while (aBuffer.hasRemaining()) {
			if (aChannel.read(aBuffer) < 0)
				throw new EOFException("connection closed");
		}
	}
}
