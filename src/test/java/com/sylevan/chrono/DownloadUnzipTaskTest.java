/*
 * Tests DownloadUnzipTask against a local HTTP server that serves whatever bytes the current test
 * puts in `served`, with the free space reported through ShadowStatFs set per run. Each test fills
 * `served` (and sometimes clears `withLength`) before calling `run`, which blocks until the task
 * ends and collects every message logged under the tag "Unity". The assertion helpers then check
 * one of two outcomes: files unpacked with progress rising to 1 and a final finish message, or
 * exactly one error with an expected prefix and an empty folder.
 */
package com.sylevan.chrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadUnzipTaskTest
{
	/**
	 * UnitySendMessage logs "gameObject.method: message", so every message the task sends starts
	 * with this object name and its dot.
	 */
	private static final String TO_GAME = "PlatformPatcher.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private byte[] served;
	/**
	 * A response length of 0 makes HttpServer use chunked encoding, so the client gets no
	 * Content-Length.
	 */
	private boolean withLength = true;
	private File dir;
	private String toPath;

	@Before
	public void setUp() throws Exception
	{
		// A fresh folder per test lets assertOnlyError require dir.list() to be empty.
		dir = tmp.newFolder("game");
		toPath = new File(dir, "patch.zip").getPath();
		// Port 0 lets the OS pick a free port, which run reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /patch.zip is handled, so any other path, such as /missing.zip, gets the server's
		// 404 and never reads `served`.
		server.createContext("/patch.zip", exchange -> {
			exchange.sendResponseHeaders(200, withLength ? served.length : 0);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(served);
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Arguments alternate entry name and text; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last text.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < namesAndTexts.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** Runs the task as the game does and returns what the game object received. */
	private List<String> run(String urlPath, int crc, int availableBlocks) throws Exception
	{
		// The same count goes in as total, free and available blocks, so 0 simulates a full disk.
		ShadowStatFs.registerStats(dir, availableBlocks, availableBlocks, availableBlocks);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + urlPath;
		// get() waits for the task to finish, so the log holds every message before it is read.
		new DownloadUnzipTask(url, toPath, crc).execute().get();

		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private List<String> run(int crc) throws Exception
	{
		// Converts the real usable space into blocks so the space check passes, e.g. 10 GiB / 4096
		// = 2,621,440 blocks.
		return run("/patch.zip", crc, (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
	}

	private void assertUnpacked(List<String> messages) throws Exception
	{
		assertEquals("one", Files.readString(new File(dir, "a.txt").toPath()));
		assertEquals("two", Files.readString(new File(dir, "sub/b.txt").toPath()));
		// The downloaded archive must be gone once unpacking ends.
		assertFalse(new File(toPath).exists());
		assertEquals(TO_GAME + "CallbackFinished: ", messages.get(messages.size() - 1));
	}

	private static void assertProgressRisesToOne(List<String> messages)
	{
		// Starting at 0 with a strict comparison rejects zero, negative and repeated values: 0.5
		// then 1.0 passes, 0.5 then 0.5 fails.
		float last = 0;
		for (String message : messages)
		{
			if (message.startsWith(TO_GAME + "CallbackProgress: "))
			{
				float progress = Float.parseFloat(message.substring(message.indexOf(": ") + 2));
				assertTrue(message, progress > last);
				last = progress;
			}
		}
		assertEquals(1.0f, last, 1e-6f);
	}

	/** The run sent this one error and no end, and left nothing in the folder, archive included. */
	private void assertOnlyError(List<String> messages, String error)
	{
		List<String> errors = new ArrayList<>();
		for (String message : messages)
		{
			assertFalse(message, message.startsWith(TO_GAME + "CallbackFinished"));
			if (message.startsWith(TO_GAME + "CallbackError: "))
			{
				errors.add(message);
			}
		}
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).startsWith(TO_GAME + "CallbackError: " + error));
		// Also proves the archive file itself was removed.
		assertArrayEquals(new String[0], dir.list());
	}

	@Test
	public void unpacksServedZipBesideTheArchive() throws Exception
	{
		served = zip("a.txt", "one", "sub/b.txt", "two");

		// -1 is what these tests pass when they compute no checksum.
		List<String> messages = run(-1);

		assertUnpacked(messages);
		assertProgressRisesToOne(messages);
	}

	// A server that sends no length

	@Test
	public void unknownLengthUnpacksWithoutNegativeProgress() throws Exception
	{
		served = zip("a.txt", "one", "sub/b.txt", "two");
		withLength = false;

		List<String> messages = run(-1);

		assertUnpacked(messages);
		assertProgressRisesToOne(messages);
	}

	@Test
	public void unknownLengthStillChecksSpaceBeforeWriting() throws Exception
	{
		served = zip("a.txt", "one");
		withLength = false;

		List<String> messages = run("/patch.zip", -1, 0);

		assertOnlyError(messages, "14:" + toPath + ":Required ");
		// No progress at all shows the space check ran before any body was written.
		assertFalse(messages.toString(), messages.toString().contains("CallbackProgress"));
	}

	// The CRC check

	@Test
	public void trueCrcUnpacks() throws Exception
	{
		served = zip("a.txt", "one", "sub/b.txt", "two");
		CRC32 crc = new CRC32();
		crc.update(served);

		// getValue() is an unsigned 32-bit value in a long; the cast keeps the low 32 bits, which
		// may be negative.
		assertUnpacked(run((int) crc.getValue()));
	}

	@Test
	public void wrongCrcReportsMismatch() throws Exception
	{
		served = zip("a.txt", "one");
		CRC32 crc = new CRC32();
		crc.update(served);
		// Both this value and the expected text use the signed int form, matching how the task
		// reports them.
		int wrong = (int) crc.getValue() + 1;

		assertOnlyError(run(wrong), "11:" + toPath + ":Mismatch! " + wrong + " vs " + (int) crc.getValue());
	}

	// Failure reports

	@Test
	public void missingFileReportsDownloadError() throws Exception
	{
		assertOnlyError(run("/missing.zip", -1, 1000), "13:" + toPath + ":");
	}

	@Test
	public void tooLittleSpaceReportsRequiredBytes() throws Exception
	{
		served = zip("a.txt", "one");

		// With a known length, the required byte count is exactly the archive size.
		assertOnlyError(run("/patch.zip", -1, 0), "14:" + toPath + ":Required " + served.length + " but have 0");
	}

	@Test
	public void entryOutsideTheFolderIsRefused() throws Exception
	{
		served = zip("../outside.txt", "out");

		assertOnlyError(run(-1), "12:" + toPath + ":Invalid entry: ../outside.txt");
		// The parent folder is checked too, since the refused entry would resolve there.
		assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void fileThatIsNoZipReportsSaveError() throws Exception
	{
		served = "not a zip".getBytes(StandardCharsets.UTF_8);

		assertOnlyError(run(-1), "12:" + toPath + ":");
	}
}
