/*
 * Checks the config classes against files in the app's storage. The app list, the GFW include and
 * exclude domain lists and the DNS cache file written by the test are what the loaders read back.
 * ConfigManager must keep the DNS cache version across a save and load. A second test feeds a raw
 * domain list to GfwDomainConf and checks how each domain is prefixed and joined.
 */
package com.talsafen.sfly.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config files saved or downloaded by the app are the ones read back, and the domain lists reach the settings whole. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFilesTest {

	/**
	 * Writes the text with the platform default charset, replacing any file already at the path.
	 */
	private static void save(String path, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void savedListsAreReadInsteadOfTheBundledOnes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppListManager apps = new AppListManager(app);
		// The app's own package is on the second line, so inSet must look past the first entry.
		save(AppListManager.filePath, "com.example.other\n" + app.getPackageName() + "\n");
		apps.loadAppList();
		assertTrue(apps.inSet(app.getPackageName()));

		GfwDomainConf gfw = new GfwDomainConf(app);
		// Before any file is saved, the include list comes from data that starts with example.com.
		assertTrue(gfw.getIncludeList().startsWith("example.com"));
		save(app.getFilesDir() + "/gfw.domain4include.conf", "in.example\n");
		save(app.getFilesDir() + "/gfw.domain4exclude.conf", "out.example\n");
		// Reloading replaces the earlier lists with the saved files' text, kept exactly, trailing
		// newline included.
		gfw.loadConf4include();
		gfw.loadConf4exclude();
		assertEquals("in.example\n", gfw.getIncludeList());
		assertEquals("out.example\n", gfw.getExcludeList());

		DnsCacheConf dns = new DnsCacheConf(app);
		save(dns.getFilePath(), "cache.example 192.0.2.1\n");
		// transConf must leave a saved cache file's contents unchanged.
		dns.transConf();
		assertEquals("cache.example 192.0.2.1\n", new String(Files.readAllBytes(new File(dns.getFilePath()).toPath())));

		ConfigManager config = ConfigManager.getInstance();
		config.dnsCache.setLastVerion(7);
		// allUpdateDone followed by loadVersion must carry the version 7 set on dnsCache into
		// dnsCacheVersion.
		config.allUpdateDone();
		config.loadVersion();
		assertEquals(7, config.dnsCacheVersion);
	}

	@Test
	public void domainListWithoutTrailingNewlineKeepsItsLastDomain() {
		GfwDomainConf gfw = new GfwDomainConf(RuntimeEnvironment.getApplication());
		// Each domain becomes "include=.domain;" and the lines are joined by a newline with none
		// at the end, so b.example, the last domain without a newline, is still kept.
		assertTrue(gfw.setGfw2Shared("a.example\nb.example", 0));
		assertEquals("include=.a.example;\ninclude=.b.example;", gfw.getIncludeList());
		// A second call with the same argument 0 fills the exclude list instead, as the assertion
		// shows.
		gfw.setGfw2Shared("c.example", 0);
		assertEquals("exclude=.c.example;", gfw.getExcludeList());
	}
}
