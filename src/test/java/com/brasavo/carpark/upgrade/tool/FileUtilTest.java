package com.brasavo.carpark.upgrade.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> calls = new ArrayList<String>();

	private final FileProcessCallback callback = new FileProcessCallback() {
		@Override
		public void start() {
			calls.add("start");
		}

		@Override
		public void process(String absoluteName) {
			calls.add(absoluteName);
		}

		@Override
		public void finish() {
			calls.add("finish");
		}
	};

	private static void write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}

	@Test
	public void unPackUnpacksAndSkipsEntriesOutsideTheTarget() throws Exception {
		File zip = tmp.newFile("upgrade.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("lib/"));
			out.putNextEntry(new ZipEntry("lib/a.txt"));
			out.write("升级".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		File dest = new File(tmp.getRoot(), "dest");
		FileUtil.unPack(zip.getPath(), dest.getPath(), callback);
		assertEquals("升级", new String(Files.readAllBytes(new File(dest, "lib/a.txt").toPath()), "UTF-8"));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertEquals("start", calls.get(0));
		assertTrue(calls.contains("lib/a.txt"));
		assertEquals("finish", calls.get(calls.size() - 1));
	}

	@Test
	public void copyFileCopiesAFolderTreeAndDeleteFileRemovesIt() throws Exception {
		File src = tmp.newFolder("app");
		write(new File(src, "a.txt"), "a");
		write(new File(src, "sub/b.txt"), "b");
		File dst = new File(tmp.getRoot(), "backup");
		FileUtil.copyFile(src, dst, null);
		File copy = new File(dst, "app");
		assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(copy, "sub/b.txt").toPath()));
		assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(copy, "a.txt").toPath()));

		assertTrue(FileUtil.deleteFile(copy, callback));
		assertFalse(copy.exists());
		assertTrue(calls.contains(new File(copy, "sub/b.txt").getAbsolutePath()));
		assertEquals("finish", calls.get(calls.size() - 1));
	}
}
