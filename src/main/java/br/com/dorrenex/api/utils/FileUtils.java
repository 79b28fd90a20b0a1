/*
 * Determines MIME types, maps MIME types back to extensions, creates temp files and computes MD5
 * checksums. getMimeType(Object) is the entry point. A File or plain path string is checked by its
 * first bytes and, if no signature matches, by its extension. A byte array goes straight to the
 * signature check. An http or https string is asked for its Content-Type with HEAD, or downloaded
 * with GET and checked by its bytes. Only getFileExtension reads the extensions map; the
 * path-based extension check keeps its own list of the same types.
 */
package br.com.dorrenex.api.utils;

import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

	/**
	 * Extension to MIME type; several extensions share one type, such as "jpg" and "jpeg".
	 */
	private static final Map<String, String> extensions;

	static {
		extensions = new HashMap<String, String>();

		extensions.put("jpeg", "image/jpeg");
		extensions.put("jpg", "image/jpeg");
		extensions.put("png", "image/png");
		extensions.put("gif", "image/gif");
		extensions.put("tif", "image/tiff");
		extensions.put("tiff", "image/tiff");
		extensions.put("bmp", "image/bmp");
		extensions.put("pdf", "application/pdf");
		extensions.put("zip", "application/zip");
		extensions.put("oga", "audio/ogg");
		extensions.put("ogg", "audio/ogg");
		extensions.put("mp3", "audio/mp3");
		extensions.put("webm", "video/webm");
		extensions.put("m4a", "audio/mp4");
		extensions.put("mp4", "video/mp4");
		extensions.put("json", "application/json");
		extensions.put("webp", "image/webp");
	}

	/**
	 * Reverse lookup by exact, case-sensitive value, so a type with parameters such as "image/png;
	 * charset=x", or an unknown type, gives null. HashMap order is unspecified, so for a shared
	 * type like "image/jpeg" either "jpeg" or "jpg" may come back.
	 */
	public static String getFileExtension(final String mimetype) throws IOException {

		for (Map.Entry<String, String> entry : extensions.entrySet()) {
		    if (entry.getValue().equals(mimetype)) {
		        return entry.getKey();
		    }
		}
		
		return null;
	}

	/**
	 * A blank directory puts the file in the system temp directory, and an existing directory puts
	 * it inside that directory. Any other path, whether missing or a regular file, is returned as
	 * a File without creating anything. createTempFile needs a prefix of at least three characters
	 * and uses ".tmp" for a null suffix.
	 */
	public static File getTempFile(final String directory, final String prefix, final String suffix) throws IOException {
		File newFile = null;

		if (StrUtils.isNullOrEmpty(directory)) {
			newFile = File.createTempFile(prefix, suffix);
		} else {
			File dir = new File(directory);
			if (dir.isDirectory()) {
				newFile = File.createTempFile(prefix, suffix, dir);
			} else {
				newFile = new File(directory);
			}
		}

		return newFile;
	}

	/**
	 * Streams the file through MD5 in 1024-byte chunks until read returns -1; a count of 0 adds
	 * nothing. Each caught exception is printed and gives null.
	 */
	private static byte[] createChecksum(String filename) {
		try {
			InputStream fis = new FileInputStream(filename);

			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			fis.close();
			return complete.digest();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing or unreadable file gives null. Adding 0x100 and dropping the first char pads each
	 * byte to two hex digits, e.g. 0x0A gives "10a", then "0a".
	 */
	public static String getMD5Checksum(String filename) {
		byte[] b = createChecksum(filename);
		if (b == null) {
			return null;
		}
		String result = "";

		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		
		return result;
	}
	
	/**
	 * Compares the leading bytes with fixed signatures in order and returns the first match.
	 * Arrays of 10 bytes or fewer skip every check. JSON is recognised only when the very first
	 * byte is '[' or '{', so leading whitespace falls through to defMimeType.
	 */
	private static String getMimeType(final byte[] head, final String defMimeType) {
		if(head.length > 10){
			if (head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 && head[2] == (byte) 0xFF) {
				return "image/jpeg";
			} else if (head[0] == (byte) 0x89 && head[1] == (byte) 0x50 && head[2] == (byte) 0x4E && head[3] == (byte) 0x47
					&& head[4] == (byte) 0x0D) {
				return "image/png";
			} else if (head[0] == (byte) 0x47 && head[1] == (byte) 0x49 && head[2] == (byte) 0x46 && head[3] == (byte) 0x38) {
				return "image/gif";
			} else if (head[0] == (byte) 0x42 && head[1] == (byte) 0x4D) {
				return "image/bmp";
			} else if (head[0] == (byte) 0x25 && head[1] == (byte) 0x50 && head[2] == (byte) 0x44 && head[3] == (byte) 0x46) {
				return "application/pdf";
			} else if (head[0] == (byte) 0x50 && head[1] == (byte) 0x4B && head[2] == (byte) 0x03 && head[3] == (byte) 0x04) {
				return "application/zip";
			} else if (head[0] == (byte) 0x1A && head[1] == (byte) 0x45 && head[2] == (byte) 0xDF && head[3] == (byte) 0xA3
					&& head[4] == (byte) 0x9F) {
				return "video/webm";
			} else if (head[0] == (byte) 0x52 && head[1] == (byte) 0x49 && head[2] == (byte) 0x46 && head[3] == (byte) 0x46
					&& head[8] == (byte) 0x57 && head[9] == (byte) 0x45 && head[10] == (byte) 0x42 && head[11] == (byte) 0x50) {
				return "image/webp";
			} else if (head[0] == (byte) 0x49 && head[1] == (byte) 0x44 && head[2] == (byte) 0x33) {
				return "audio/mp3";
			} else if (head[0] == (byte) 0x00 && head[1] == (byte) 0x00 && head[2] == (byte) 0x00) {
				return "audio/mp4";
			} else if (head[0] == (byte) 0x49 && head[1] == (byte) 0x49) {
				return "image/tiff"; // image/x-tiff
			} else if (head[0] == (byte) '[' | head[0] == (byte) '{') {
				return "application/json";
			}
		}
		return defMimeType;
	}
	
	/**
	 * Uses "application/octet-stream" when nothing is recognised.
	 */
	public static String getMimeType(final Object obj){
		return getMimeType(obj, "application/octet-stream");
	}

	/**
	 * Anything that is not a File or byte[] is read through String.valueOf, so a null argument
	 * becomes the path "null". The http prefixes are compared case-sensitively, and URI.create
	 * throws IllegalArgumentException on a malformed URL.
	 */
	public static String getMimeType(final Object obj, final String defaultMimeType){
		
		if (obj instanceof File)
			return getMimeType(((File) obj).getPath(), defaultMimeType);
		else if (obj instanceof byte[])
			return getMimeType((byte[]) obj, defaultMimeType);
		else {
			String strPath = String.valueOf(obj);

			if (strPath.startsWith("http://") || strPath.startsWith("https://")) {
				return getMimeType(URI.create(strPath), defaultMimeType);
			} else {
				return getMimeType(String.valueOf(obj), defaultMimeType);
			}
		}
	}
	
	/**
	 * The HEAD Content-Type is returned as sent, parameters included. Only when execute() returns
	 * false or no Content-Type comes back is the whole body fetched with GET and checked by its
	 * leading bytes, with the same default.
	 */
	private static String getMimeType(final URI file, final String defaultMimeType) {
		HttpRequest req = new HttpRequest(file.toASCIIString() , "HEAD", null);
		req.setFollowRedirects(true);

		if (req.execute()) {
			String mimeType = req.getResponseHeaders().get("Content-Type");

			if (!StrUtils.isNullOrEmpty(mimeType))
				return mimeType;
		}
		
		// Sem Content-Type no HEAD: baixa o conteudo e verifica pelos bytes iniciais
		req = new HttpRequest(file.toASCIIString(), "GET", null);
		req.setFollowRedirects(true);
		
		if (req.execute()) {
			return getMimeType(req.getResponse(), defaultMimeType);
		}

		return defaultMimeType;
	}
	
	/**
	 * A file that exists and yields more than 5 bytes is first checked by signature with a null
	 * default. Errors opening or reading it are printed and also lead to the extension check.
	 */
	private static String getMimeType(final String filePath, final String defMimeType){
		File file = new File(filePath);

		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);

				try {
					// head is always 12 bytes long, so the more-than-10 guard in the byte check
					// always passes here; bytes not read stay 0.
					byte[] head = new byte[12];
					if (fis.read(head) > 5) {
						String mimeType = getMimeType(head, null);
						// The byte check returns null when nothing matches, and the extension
						// check below runs.
						if(mimeType != null)
							return mimeType;
					}
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String fileName = file.getName();
		int pt = fileName.lastIndexOf(".");

		// pt > 0 means a name whose only dot is its first character, such as ".pdf", has no
		// extension. The comparisons ignore case, so "A.PDF" counts as a PDF.
		if (pt > 0) {
			String ext = fileName.substring(pt + 1);

			// This list is kept apart from the extensions map, so a new type has to be added in
			// both places.
			if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
				return "image/jpeg";
			} else if (ext.equalsIgnoreCase("png")) {
				return "image/png";
			} else if (ext.equalsIgnoreCase("gif")) {
				return "image/gif";
			} else if (ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) {
				return "image/tiff";
			} else if (ext.equalsIgnoreCase("bmp")) {
				return "image/bmp";
			} else if (ext.equalsIgnoreCase("pdf")) {
				return "application/pdf";
			} else if (ext.equalsIgnoreCase("zip")) {
				return "application/zip";
			} else if (ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("oga")) {
				return "audio/ogg";
			} else if (ext.equalsIgnoreCase("mp3")) {
				return "audio/mp3";
			} else if (ext.equalsIgnoreCase("webm")) {
				return "video/webm";
			} else if (ext.equalsIgnoreCase("m4a")) {
				return "audio/mp4";
			} else if (ext.equalsIgnoreCase("mp4")) {
				return "video/mp4";
			} else if (ext.equalsIgnoreCase("json")) {
				return "application/json";
			} else if (ext.equalsIgnoreCase("webp")) {
				return "image/webp";
			}
		}

		return defMimeType;
	}
}
