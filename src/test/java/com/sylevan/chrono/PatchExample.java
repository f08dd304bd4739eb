package com.sylevan.chrono;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Plays the game's part on a Robolectric device: runs the plug-in on the patch that -Dpatch.url,
 * -Dpatch.to and -Dpatch.crc name, and prints every message the game object receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchExample
{
	@Test
	public void patch() throws Exception
	{
		String toPath = System.getProperty("patch.to");
		File folder = new File(toPath).getParentFile();
		folder.mkdirs();
		int freeBlocks = (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(folder, freeBlocks, freeBlocks, freeBlocks);
		ShadowLog.stream = System.out;

		int crc = (int) Long.parseLong(System.getProperty("patch.crc", "-1"));
		new DownloadUnzipTask(System.getProperty("patch.url"), toPath, crc).execute().get();
	}
}
