/*
 * Checks FileUtils' MIME detection from bytes, paths, files and bare names, and the reverse lookup
 * of extensions. It also covers the MD5 checksum and getTempFile's three cases for its directory
 * argument.
 */
package br.com.dorrenex.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0x0d };
	static final byte[] PDF = "%PDF-1.4\n%âãÏÓ\n".getBytes();

	@TempDir
	Path dir;

	@Test
	void mimeTypeByContentAndName() throws Exception {
		assertEquals("image/png", FileUtils.getMimeType(PNG));
		assertEquals("application/pdf", FileUtils.getMimeType(PDF));
		// JSON is recognised by parsing, while unrecognised text falls back to
		// application/octet-stream.
		assertEquals("application/json", FileUtils.getMimeType("{\"a\": [1, 2]}".getBytes()));
		assertEquals("application/octet-stream", FileUtils.getMimeType("texto simples".getBytes()));
		// The second argument replaces that fallback.
		assertEquals("x/y", FileUtils.getMimeType(new byte[] { 1, 2 }, "x/y"));

		// The name says pdf but the bytes decide, for both the path and the File forms.
		File png = dir.resolve("imagem.pdf").toFile();
		Files.write(png.toPath(), PNG);
		assertEquals("image/png", FileUtils.getMimeType(png.getPath()));
		assertEquals("image/png", FileUtils.getMimeType(png));
		// A missing file is typed by its extension, in any case.
		assertEquals("application/pdf", FileUtils.getMimeType(dir.resolve("ausente.PDF").toString()));
		File ogg = dir.resolve("audio.ogg").toFile();
		Files.write(ogg.toPath(), "OggS\0\2\0\0\0\0\0\0".getBytes());
		assertEquals("audio/ogg", FileUtils.getMimeType(ogg));
		assertEquals("image/jpeg", FileUtils.getMimeType(new File("foto.jpeg")));
		// A name that is only ".json" gets no type from its name.
		assertEquals("application/octet-stream", FileUtils.getMimeType(new File(".json")));

		assertEquals("pdf", FileUtils.getFileExtension("application/pdf"));
		assertTrue(FileUtils.getFileExtension("image/jpeg").startsWith("jp"));
		// The test accepts any extension beginning with "jp" for JPEG; an unknown type gives null.
		assertEquals(null, FileUtils.getFileExtension("text/x-desconhecido"));
	}

	@Test
	void md5AndTempFile() throws Exception {
		File file = dir.resolve("abc.txt").toFile();
		Files.write(file.toPath(), "abc".getBytes());
		// The standard MD5 of "abc", in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5Checksum(file.getPath()));

		// An existing directory gets a new file with that prefix and suffix, created on disk.
		File inDir = FileUtils.getTempFile(dir.toString(), "pre", ".tmp");
		assertTrue(inDir.exists());
		assertEquals(dir.toFile(), inDir.getParentFile());
		assertTrue(inDir.getName().startsWith("pre") && inDir.getName().endsWith(".tmp"));
		// A blank directory means the system temporary directory; the file is deleted afterwards.
		File system = FileUtils.getTempFile(" ", "pre", ".tmp");
		assertTrue(system.exists());
		system.delete();
		File exact = dir.resolve("novo.bin").toFile();
		// A path that is not an existing directory comes back as that very file, not created.
		assertEquals(exact, FileUtils.getTempFile(exact.getPath(), "pre", ".tmp"));
		assertFalse(exact.exists());
	}
}
