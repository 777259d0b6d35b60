/*
 * Checks WireCodec frames by writing and reading them through a file channel in place of a socket:
 * a round trip, the length cap on write and on read, and a truncated frame.
 */
package net.ralsania.bootstrap.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The frames on the wire: a round trip, the length cap on both sides, and a frame cut short. */
class WireCodecTest {

	@TempDir
	Path dir;

	private FileChannel channel() throws IOException {
		return FileChannel.open(dir.resolve("frames"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
	}

	@Test
	void framesRoundTripAsLines() throws IOException {
		try (FileChannel channel = channel()) {
			WireCodec.write(channel, WireCodec.open(List.of("/a", "/b")));
			// Two paths come back as the OPEN line, the count and one line per path.
			assertEquals(List.of("OPEN", "2", "/a", "/b"), WireCodec.lines(WireCodec.read(channel.position(0))));
		}
	}

	@Test
	void framesOverTheCapAreRefusedOnBothSides() throws IOException {
		try (FileChannel channel = channel()) {
			// Each é is two bytes in UTF-8, so half the cap plus one of them comes to two bytes
			// over the cap.
			assertThrows(IOException.class, () -> WireCodec.write(channel, "é".repeat(WireCodec.MAX_FRAME_BYTES / 2 + 1)));
			// A bare 4-byte big-endian length one over the cap is refused on read before any
			// payload is needed.
			channel.write(ByteBuffer.allocate(4).putInt(0, WireCodec.MAX_FRAME_BYTES + 1));
			assertEquals("frame length 8454145 exceeds the cap", assertThrows(IOException.class, () -> WireCodec.read(channel.position(0))).getMessage());
			channel.position(0).write(ByteBuffer.allocate(4).putInt(0, -1));
			assertThrows(IOException.class, () -> WireCodec.read(channel.position(0)));
		}
	}

	@Test
	void aCutFrameIsAnEndOfStream() throws IOException {
		try (FileChannel channel = channel()) {
			WireCodec.write(channel, "ACCEPTED");
			// The frame is a 4-byte length followed by the 8 bytes of ACCEPTED, so cutting it to 8
			// bytes leaves only half the payload.
			channel.truncate(8);
			assertThrows(EOFException.class, () -> WireCodec.read(channel.position(0)));
		}
	}
}
