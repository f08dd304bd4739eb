/*
 * Downloads a zip archive from a URL on an AsyncTask background thread, optionally checks its
 * CRC32, extracts it into the archive's own folder, and reports to the Unity object
 * "PlatformPatcher". doInBackground runs downloadFile, checkCrc and unzipFile in that order and
 * stops at the first step that fails. Progress runs from 0 to 0.9 during the download and from 0.9
 * to 1.0 during extraction. Every failure goes through sendError, which also deletes the archive.
 * A download whose server sends no length reports no progress until extraction.
 * The archive is deleted again once the run ends.
 */
package com.sylevan.chrono;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadUnzipTask extends AsyncTask<Void, Void, Void>
{
	// Error codes
	private static final String FAILED_TO_CHECK_CRC_OF_ASSET = "11";
	private static final String FAILED_TO_SAVE_ASSET_FILE = "12";
	private static final String FAILED_TO_DOWNLOAD_ASSET_FILE = "13";
	private static final String INSUFFICIENT_DISK_SPACE = "14";

	// Config
	private final String mFromUrl;
	private final String mToPath;
	private final int mCrc;

	private final static int TIMEOUT_MS = 5000;
	private final static int BUFFER_SIZE = 4096;

	/**
	 * toPath is the download target, and its parent folder is also the root that entries are
	 * extracted into.
	 */
	public DownloadUnzipTask(String fromUrl, String toPath, int crc)
	{
		// Configure
		mFromUrl = fromUrl;
		mToPath = toPath;
		mCrc = crc;
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		// The && operators skip the later steps once one fails, so a failed download is never
		// checked or unzipped. Each failing step has already reported its own error.
		boolean success = downloadFile()
			&& checkCrc()
			&& unzipFile();

		if (success)
		{
			UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackFinished", "");
		}

		// The archive is removed even on success, because only the extracted files beside it are
		// kept.
		deleteTemporaryFile();
		return null;
	}

	/**
	 * Logs a failed close and returns false instead of throwing. This lets finally blocks close
	 * every stream and still learn whether any close failed.
	 */
	private static boolean safeClose(Closeable c)
	{
		boolean success = true;

		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (Exception ioe)
			{
				String friendlyName = c.getClass().getSimpleName();
				Log.e("DownloadUnzipTask", "Exception while closing " + friendlyName, ioe);
				success = false;
			}
		}

		return success;
	}

	@SuppressLint("NewApi")
	private static long getAvailableBytes(String path)
	{
		StatFs stats = new StatFs(path);
		long freeBytes;

		// getAvailableBytes exists only from API level 18. Older devices multiply the free block
		// count by the block size, held in longs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			freeBytes = stats.getAvailableBytes();
		}
		else
		{
			long nFreeBlocks = stats.getAvailableBlocks();
			long nBytesPerBlock = stats.getBlockSize();
			freeBytes = nFreeBlocks * nBytesPerBlock;
		}

		return freeBytes;
	}

	private boolean checkAvailableSpace(String path, long numRequiredBytes)
	{
		long numFreeBytes = getAvailableBytes(path);

		// The test is strict, so free space exactly equal to the requirement counts as too little
		// and sends error 14.
		if (numFreeBytes > numRequiredBytes)
		{
			return true;
		}
		else
		{
			sendError(INSUFFICIENT_DISK_SPACE, String.format("Required %d but have %d", numRequiredBytes, numFreeBytes));
			return false;
		}
	}

	private boolean downloadFile()
	{
		// Clears any file left at the target path so the download starts from an empty file.
		deleteTemporaryFile();

		boolean success = true;
		InputStream input = null;
		OutputStream output = null;

		try
		{
			File outputFile = new File(mToPath);
			outputFile.getParentFile().mkdirs();

			// Set up streams
			URL url = new URL(mFromUrl);
			URLConnection connection = url.openConnection();

			// The same 5-second limit applies to connecting and to each read.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			// Set up helpers
			int numFileBytes = connection.getContentLength();
			if (!checkAvailableSpace(outputFile.getParent(), numFileBytes))
			{
				success = false;
			}
			else
			{
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(outputFile);

				// Download
				byte[] data = new byte[BUFFER_SIZE];
				int numReadBytes, totalReadBytes = 0;

				while((numReadBytes = input.read(data, 0, BUFFER_SIZE)) != -1)
				{
					// Without a content length (-1) the check above can't know the size, so each
					// block is checked before it is written, and no download progress is sent.
					if (numFileBytes < 0 && !checkAvailableSpace(outputFile.getParent(), numReadBytes))
					{
						success = false;
						break;
					}
					output.write(data, 0, numReadBytes);

					totalReadBytes += numReadBytes;
					if (numFileBytes < 0)
					{
						continue;
					}
					// The download fills the first 90% of the progress bar. For example, 2048 of
					// 4096 bytes read gives 0.45.
					final float percent = totalReadBytes * 0.9f / numFileBytes;

					// NOTE: We use `String.valueOf()` here because it can deal with floats whereas UnitySendMessage cannot
					UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackProgress", String.valueOf(percent));
				}
			}
		}
		catch (Exception ex)
		{
			sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, ex.getLocalizedMessage());
			success = false;
		}
		finally
		{
			// The single & evaluates both closes, so the input is still closed when closing the
			// output fails.
			if (!(safeClose(output) & safeClose(input)))
			{
				sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, "Exception while closing connection");
				success = false;
			}
		}

		return success;
	}

	private boolean checkCrc()
	{
		boolean isCrcValid = false;
		int calculatedCrc = 0;

		// An expected CRC of -1 turns verification off and counts the file as valid.
		if (mCrc == -1L)
		{
			isCrcValid = true;
		}
		else
		{
			CRC32 crc = new CRC32();
			FileInputStream fis = null;

			try
			{
				fis = new FileInputStream(mToPath);

				// Calculate CRC
				final byte[] buffer = new byte[BUFFER_SIZE];
				int numReadBytes;
				while ((numReadBytes = fis.read(buffer, 0, BUFFER_SIZE)) != -1)
				{
					crc.update(buffer, 0, numReadBytes);
				}

				isCrcValid = true;
			}
			catch (IOException io)
			{
				Log.e("DownloadUnzipTask", "Exception during checkCrc()", io);
				sendError(FAILED_TO_CHECK_CRC_OF_ASSET, io.getLocalizedMessage());
			}
			finally
			{
				safeClose(fis);
			}

			// Check CRC against expectation
			calculatedCrc = (int)crc.getValue();
			if (isCrcValid && mCrc != calculatedCrc)
			{
				String errorMessage = String.format(Locale.US, "Mismatch! %d vs %d", mCrc, calculatedCrc);
				sendError(FAILED_TO_CHECK_CRC_OF_ASSET, errorMessage);
				isCrcValid = false;
			}
		}

		return isCrcValid;
	}

	private boolean unzipFile()
	{
		File unzipRoot = new File(mToPath).getParentFile();
		boolean success = true;
		Log.d("DownloadUnzipTask", "Unzipping file at: "+mToPath);

		ZipFile zipFile = null;
		try
		{
			zipFile = new ZipFile(mToPath);

			// Enumerate entries and extract
			final int numTotalFiles = zipFile.size();
			int numExtractedFiles = 0;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// Extraction stops at the first failure. The continue statements after a failure lead
			// straight to this test, which ends the loop.
			while (entries.hasMoreElements() && success)
			{
				ZipEntry entry = entries.nextElement();
				File destination = new File(unzipRoot, entry.getName());

				++numExtractedFiles;
				// Extraction fills the last 10% of the progress bar. For example, the 5th of 10
				// entries reports 0.95.
				UnityPlayer.UnitySendMessage(
						"PlatformPatcher", "CallbackProgress",
						String.valueOf(numExtractedFiles * 0.1f / numTotalFiles + 0.9f)
				);

				// Reject entries that would be written outside the unzip root
				String rootPath = unzipRoot.getCanonicalPath() + File.separator;
				if (!destination.getCanonicalPath().startsWith(rootPath))
				{
					sendError(FAILED_TO_SAVE_ASSET_FILE, "Invalid entry: " + entry.getName());
					success = false;
					continue;
				}

				// Directory entries are skipped, because each file's parent folders are created
				// just before that file is written.
				if (entry.isDirectory())
				{
					continue;
				}

				destination.getParentFile().mkdirs();
				if (!checkAvailableSpace(destination.getParent(), entry.getSize()))
				{
					success = false;
					continue;
				}

				// Stream the entry contents out to the destination
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = zipFile.getInputStream(entry);
					out = new FileOutputStream(destination);

					final byte[] buffer = new byte[BUFFER_SIZE];
					int numReadBytes;
					while ((numReadBytes = in.read(buffer, 0, BUFFER_SIZE)) != -1)
					{
						out.write(buffer, 0, numReadBytes);
					}

					success = true;
				}
				catch (IOException ioe)
				{
					sendError(FAILED_TO_SAVE_ASSET_FILE, ioe.getLocalizedMessage());
					Log.e("DownloadUnzipTask", "Exception extracting entry: "+entry.getName(), ioe);
					success = false;
				}
				finally
				{
					safeClose(in);
					safeClose(out);
				}
			}
		}
		catch (Exception ex)
		{
			sendError(FAILED_TO_SAVE_ASSET_FILE, ex.getLocalizedMessage());
			Log.e("DownloadUnzipTask", "Exception unzipping file "+mToPath, ex);
			success = false;
		}
		finally
		{
			try
			{
				zipFile.close();
			}
			catch (Exception ex)
			{
				Log.e("DownloadUnzipTask", "Exception closing zipfile", ex);
			}
		}

		return success;
	}

	private void deleteTemporaryFile()
	{
		// Delete temp file
		File toFile = new File(mToPath);
		if (toFile.exists())
		{
			toFile.delete();
		}
	}

	/**
	 * Sends the Unity callback as "code:path:extra", for example "14:/path/a.zip:Required 100 but
	 * have 50". Deleting the archive here means any error discards the partial or unverified
	 * download.
	 */
	private void sendError(String errorCode, String extra)
	{
		String errorEnvelope = String.format("%s:%s:%s", errorCode, mToPath, extra);

		UnityPlayer.UnitySendMessage("PlatformPatcher", "CallbackError", errorEnvelope);
		deleteTemporaryFile();
	}
}
