package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Builds the whole body in memory. It is sent only by finish(), so Content-Length can be set from
 * the buffered size.
 */
public class MultipartUtility {
	
	private final String boundary;
	private static final String LINE_FEED = "\r\n";
	private HttpURLConnection httpConn;
	private final String charset;
	private ByteArrayOutputStream outputStream;
	private PrintWriter writer;
	private boolean debug;
 
	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * @param httpConn
	 * @param charset
	 * @throws IOException
	 */
	public MultipartUtility(HttpURLConnection httpConn, String charset) throws IOException {
		this.httpConn = httpConn;
		this.charset = charset;
		
		// The header carries the boundary unquoted and without dashes. Each part line adds the
		// leading "--".
		String boundaryValue = "X-L2MAKER" + System.currentTimeMillis() + "P";
		this.boundary = "--" + boundaryValue;
		this.httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryValue);
		
		outputStream = new ByteArrayOutputStream();
		// The writer and the raw byte writes share outputStream. The writer must be flushed before
		// raw bytes are written, or text and bytes end up out of order.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),	true);
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	/**
	 * Adds a form field to the request
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
		writer.append(boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append("Content-Length: ").append(String.valueOf(value.getBytes(Charset.forName(charset)).length))	.append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}
 
	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile, String contentType) throws IOException {
		addFilePart(fieldName, uploadFile.getName(), uploadFile, contentType);
	}

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param fileName name of file
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, String fileName, File uploadFile, String contentType) throws IOException {
		
		writer.append(boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		if(StrUtils.isNullOrEmpty(contentType))
			contentType = URLConnection.guessContentTypeFromName(uploadFile.getAbsolutePath());
		
		if(debug) {
			System.out.println("Content-Type: " + contentType);
			System.out.println("Content-Length: " + String.valueOf(uploadFile.length()));
		}
		
		if(contentType != null)
			writer.append("Content-Type: " + contentType).append(LINE_FEED);
		
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append("Content-Length: " + String.valueOf(uploadFile.length()))
			.append(LINE_FEED);
		writer.append(LINE_FEED);
		// This flush puts the headers into outputStream ahead of the file bytes.
		writer.flush();
 
		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[8*1024];
		int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();
 
		// The CRLF ends the part's data before the next delimiter line.
		writer.append(LINE_FEED);
		writer.flush();
	}	

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a binary File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, byte[] uploadFile, String contentType) throws IOException {
		// The field name is also used as the file name.
		addFilePart(fieldName, fieldName, uploadFile, contentType);
	}

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a binary File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, String fileName, byte[] uploadFile, String contentType) throws IOException {
	    writer.append(boundary).append(LINE_FEED);
	    writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
	    		+ fileName + "\"").append(
	        LINE_FEED);
	    
	    if(StrUtils.isNullOrEmpty(contentType))
	    	contentType = URLConnection.guessContentTypeFromName(fileName);
	    
	    if(contentType != null)
	    	writer.append("Content-Type: " + contentType).append(LINE_FEED);
	    
	    writer.append("Content-Length: " + uploadFile.length).append(LINE_FEED);
	    writer.append(LINE_FEED);
	    writer.flush();
	 
        outputStream.write(uploadFile);
	    outputStream.flush();
	 
	    writer.append(LINE_FEED);
	    writer.flush();
	}
	
	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, String fileName, InputStream uploadFile, String contentType) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int bytesRead;
			byte[] buffer = new byte[8*1024];
			while ((bytesRead = uploadFile.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
				// When no type is given, it is guessed from the first chunk read. It is retried on
				// later chunks only while the guess stays null.
				if(contentType == null)
					contentType = FileUtils.getMimeType(buffer);
			}
			addFilePart(fieldName, fileName, baos.toByteArray(), contentType);
		} finally {
			baos.close();
		}
	}
 
	/**
	 * Completes the request and writes the multipart body to the connection.
	 * @throws IOException
	 */
	public void finish() throws IOException {
		
		// Closing delimiter. Closing the writer closes outputStream, but a ByteArrayOutputStream
		// stays readable after close.
		writer.append(boundary + "--").append(LINE_FEED);
		writer.close();
		
		// Must be set before getOutputStream(), which connects. HttpURLConnection rejects request
		// properties after connecting.
		httpConn.setRequestProperty("Content-Length", String.valueOf(outputStream.size()));
		if(debug) {
			System.out.println("Multipart => Content-Length: " + String.valueOf(outputStream.size()));
			System.out.println("Conteúdo:\n" + outputStream.toString());
		}
		
		httpConn.getOutputStream().write(outputStream.toByteArray());
		httpConn.getOutputStream().close();
	}
}
