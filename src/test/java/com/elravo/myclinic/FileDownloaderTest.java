/*
 * Robolectric tests that FileDownloader fetches a URL in the background and saves the body in the
 * app's private storage under the given name, depending on the answer. Each test launches the
 * game, writes "old levels" into levels.dat, and scripts LEVELS' answer. It then polls the file,
 * because the download finishes off the test thread.
 */
package com.elravo.myclinic;

import android.graphics.PixelFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import host.AndroidSystem;
import host.GameServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	static final String LEVELS = "offer.example/files/levels.dat";

	GameServers servers;
	ActivityController<SDLActivity> game;
	File saved;

	@Before
	public void launch() throws Exception {
		servers = GameServers.start();
		game = AndroidSystem.launch(PixelFormat.RGBA_8888, 800, 480);
		servers.reset();
		// The file the downloader is expected to write: levels.dat in this activity's private file
		// storage.
		saved = game.get().getFileStreamPath("levels.dat");
		try (FileOutputStream old = game.get().openFileOutput("levels.dat", 0)) {
			old.write("old levels".getBytes());
		}
	}

	@After
	public void close() {
		game.pause().stop();
	}

	@Test
	public void downloadIsSavedUnderItsNameInPrivateStorage() throws Exception {
		servers.answer(LEVELS, 200, "new levels");
		new FileDownloader("http://" + LEVELS, "levels.dat", "levels");
		assertNotNull(servers.await(5000, LEVELS));
		for (int i = 0; i < 100 && !"new levels".equals(read()); i++)
			Thread.sleep(20);
		assertEquals("new levels", read());
	}

	@Test
	public void answerOtherThan2xxLeavesTheOldFile() throws Exception {
		servers.answer(LEVELS, 404, "missing");
		new FileDownloader("http://" + LEVELS, "levels.dat", "levels");
		assertNotNull(servers.await(5000, LEVELS));
		// Nothing is expected to change, so a fixed pause stands in for polling.
		Thread.sleep(300);
		assertEquals("old levels", read());
	}

	@Test
	public void brokenDownloadLeavesNoFile() throws Exception {
		// A status of 0 gives a broken download; afterwards the file must no longer exist, old
		// contents included.
		servers.answer(LEVELS, 0, "");
		new FileDownloader("http://" + LEVELS, "levels.dat", "levels");
		assertNotNull(servers.await(5000, LEVELS));
		for (int i = 0; i < 100 && saved.exists(); i++)
			Thread.sleep(20);
		assertFalse(saved.exists());
	}

	String read() throws Exception {
		// A missing file reads as null, so the polling loops just keep waiting.
		return saved.exists() ? new String(Files.readAllBytes(saved.toPath())) : null;
	}
}
