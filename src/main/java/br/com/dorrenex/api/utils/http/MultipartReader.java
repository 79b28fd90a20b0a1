package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the parts read by getChunked, in stream order. Each entry is a list of name, header map
 * and body bytes.
 */
public class MultipartReader {
	private final List<List<Object>> parts = new ArrayList<>();
	
	static final Pattern patternFileName = Pattern.compile("filename=\"([^\"]+)\"", Pattern.MULTILINE);
	static final Pattern patternName = Pattern.compile("name=\"([^\"]+)\"", Pattern.MULTILINE);
	static final Pattern patternBoundary = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.MULTILINE);
	public static final String EMPTY_STRING = "";

	/**
	 * Checks only for a substring, so parameters and letter case around the type are not parsed. A
	 * null content type returns false.
	 */
	public static boolean isMultpartResponse(final String contentType) {
		return (contentType != null && (contentType.contains("multipart/mixed") || contentType.contains("multipart/related") || contentType.contains("multipart/form-data")));
	}

	/**
	 * Reads until the closing delimiter or the end of the stream. boundaryStr is a Content-Type
	 * value with a boundary, quoted or not, or getBoundary throws L2Exception. The shown code only
	 * ever returns true.
	 */
	public boolean getChunked(final InputStream in, final String boundaryStr, final String expectedContentEncoding) throws IOException, L2Exception {
		// Jump over all the body until the first boundary where the first part begins:
		String charEncoding = StrUtils.isNullOrEmpty(expectedContentEncoding) ? "UTF-8" : expectedContentEncoding;
		final byte[] boundary = getBoundary(boundaryStr);
		// A delimiter line is "--" plus the boundary; the closing line adds "--" and ends the reading.
		final String boundaryASCII = "--" + new String(boundary, charEncoding);
		final String closingASCII = boundaryASCII + "--";
		
		String stringLine = null;
		// True when the previous part's reader already consumed the next delimiter line, so the
		// search for it must not run again.
		boolean lastIsBoundary = false;
		while (true) {
			if(!lastIsBoundary) {
				stringLine = readLine(in, charEncoding);
				if (stringLine == null || closingASCII.equals(stringLine)) {
					break;
				}
				if (!boundaryASCII.equals(stringLine)) {
					continue;
				}
			}
			lastIsBoundary = false;
			Map<String, List<String>> mapHeader = parseHeaders(in, charEncoding);
			// Header keys are case-sensitive in this map, so only these two spellings of
			// Content-Length are recognised.
			List<String> listContentLength = mapHeader.get("Content-Length");
			
			if(listContentLength == null)
				listContentLength = mapHeader.get("content-length");
			
			if(listContentLength != null && listContentLength.size() > 0) {
				// A non-numeric value throws NumberFormatException out of this method.
				final int contentLength = Integer.parseInt(listContentLength.get(0));
				final byte[] bytesData = readInputStream(contentLength, in);
				// Null means a negative length or repeated end of stream. The part is dropped, and
				// the loop goes back to searching for a delimiter.
				if (bytesData == null) {
					lastIsBoundary = false;
					continue;
				}
				addPart(mapHeader, bytesData);
				// O boundary seguinte ainda não foi lido e é procurado na próxima volta
				continue;
			} else {
				List<String> listContentTransferEncoding = mapHeader.get("Content-Transfer-Encoding");
				if(listContentTransferEncoding != null && listContentTransferEncoding.size() > 0 && "binary".equalsIgnoreCase(listContentTransferEncoding.get(0))) {
					// Scans raw bytes for the delimiter, so the body may contain any byte values.
					// The delimiter, with the CRLF before it and the rest of its line, is consumed
					// but not returned.
					final byte[] bytesData = readInputStream(boundaryASCII, charEncoding, in);
					if (bytesData == null) {
						lastIsBoundary = false;
						continue;
					}
					// The rest of the delimiter line is "" for a delimiter and "--" for the closing one.
					stringLine = "".equals(readLine(in, charEncoding)) ? boundaryASCII : null;
					final int end = bytesData.length > 1 && bytesData[bytesData.length - 2] == '\r' && bytesData[bytesData.length - 1] == '\n' ? 2 : 0;
					addPart(mapHeader, Arrays.copyOf(bytesData, bytesData.length - end));
				} else {
					// Text parts are rebuilt line by line. CRLF becomes "\n", and every line,
					// including the last, ends with "\n".
					StringBuilder stringData = new StringBuilder();
					stringLine = readLine(in, charEncoding);
					if (stringLine != null) {
						do {
							stringData.append(stringLine).append("\n");
							stringLine = readLine(in, charEncoding);
						} while (stringLine != null && !boundaryASCII.equals(stringLine) && !closingASCII.equals(stringLine));
						addPart(mapHeader, stringData.toString().getBytes(charEncoding));
					}
				}
			}
			lastIsBoundary = boundaryASCII.equals(stringLine);
		}

		return true;
	}
	
	/**
	 * Name precedence is filename, then name from Content-Disposition, then Content-ID, then the
	 * 1-based position. For example, the third part without those headers is named "3". Duplicate
	 * names are kept.
	 */
	private void addPart(Map<String, List<String>> mapHeader, byte[] bytesData) {
		List<Object> list = new ArrayList<Object>();
		
		String partName = String.valueOf(parts.size() + 1);
		
		if(mapHeader.containsKey("Content-ID") && mapHeader.get("Content-ID").size() > 0) {
			partName = mapHeader.get("Content-ID").get(0);
		}
		
		if(mapHeader.containsKey("Content-Disposition") && mapHeader.get("Content-Disposition").size() > 0) {
			String contentDisposition = mapHeader.get("Content-Disposition").get(0);
			
			Matcher matcherFileName = patternFileName.matcher(contentDisposition);
			if(matcherFileName.find()) {
				// Encontrou nome do arquivo
				partName = matcherFileName.group(1);
			} else {
				// Busca se tem referência a "name",
				// se houver, utiliza-o como nome da parte
				Matcher matcherName = patternName.matcher(contentDisposition);
				if(matcherName.find()) {
					partName = matcherName.group(1);
				}
			}
		}
		
		list.add(partName);				// Índice 0 do array => nome/slot da parte
		list.add(mapHeader);			// Índice 1 do array => mapeamento dos cabeçalhos da parte
		list.add(bytesData);			// Índice 2 do array => informações (array de bytes) da parte 
		
		parts.add(list);
	}
	
	/**
	 * Accepts boundary="abc" and boundary=abc. A Content-Type without a boundary throws L2Exception.
	 */
	private static byte[] getBoundary(String contentType) throws L2Exception, UnsupportedEncodingException {
		Matcher matcher = patternBoundary.matcher(contentType);
		if(matcher.find()) {
			return (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).getBytes("UTF-8");
		}
			
		throw new L2Exception("Resposta do servidor está inválida (Invalid boundary content).");
	}

	/**
	 * Strips a trailing LF or CRLF, so "ab\r\n" gives "ab". A lone CR is kept. Returns null only
	 * at end of stream, and "" for a blank line.
	 */
	private static String readLine(InputStream in, String charEncoding) {
		byte[] bytesRawLine = readRawLine(in);
		if (bytesRawLine == null) {
			return null;
		}
		int eolLength = 0;
		if (bytesRawLine.length > 0 && bytesRawLine[bytesRawLine.length - 1] == '\n') {
			eolLength++;
			if (bytesRawLine.length > 1 && bytesRawLine[bytesRawLine.length - 2] == '\r') {
				eolLength++;
			}
		}
		return getString(bytesRawLine, 0, bytesRawLine.length - eolLength, charEncoding);
	}

	/**
	 * Reads up to the first blank line or end of stream. Lines without a colon are ignored, and
	 * repeated keys collect their values in arrival order.
	 */
	private static Map<String, List<String>> parseHeaders(final InputStream in, String charEncoding) {
		String key = null;
		StringBuffer lastHeaderValue = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();

		for (String line = null; (line = readLine(in, charEncoding)) != null;) {
			if (line.trim().length() < 1) {
				break;
			}
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				if (lastHeaderValue != null) {
					lastHeaderValue.append(' ');
					lastHeaderValue.append(line.trim());
					List<String> list = headers.get(key);
					list.set(list.size() - 1, lastHeaderValue.toString());
				}
			} else {
				int l = line.indexOf(":");
				if (l < 0) {
					continue;
				}
				key = line.substring(0, l).trim();
				lastHeaderValue = new StringBuffer(line.substring(l + 1).trim());
				if (headers.containsKey(key)) {
					List<String> list = headers.get(key);
					list.add(lastHeaderValue.toString());
				} else {
					List<String> list = new ArrayList<String>();
					list.add(lastHeaderValue.toString());
					headers.put(key, list);
				}
			}
		}
		return headers;
	}

    /**
     * Reads to end of stream without closing it.
     */
    private byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int BUFFER_SIZE = 16384;
		byte[] buffer = new byte[BUFFER_SIZE];
        int n = 0;
        while (-1 != (n = input.read(buffer, 0, buffer.length))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

	/**
	 * A null stream yields "". Closing the reader also closes the given stream.
	 */
	private static final String readInputStream(final InputStream is, final String strDefaultEnc) throws IOException {
		InputStreamReader inputStreamReader = null;
		int len = -1;
		final StringBuilder s = new StringBuilder();
		BufferedReader reader = null;
		try {
			if (is != null) {
				inputStreamReader = new InputStreamReader(is, strDefaultEnc);
				reader = new BufferedReader(inputStreamReader);
				char[] buffer = new char[8* 1024];
				
				while ((len = reader.read(buffer)) > 0) {
					s.append(buffer, 0, len);
				}
			} else {
				s.append(EMPTY_STRING);
			}
		} catch (IOException ie) {
			throw ie;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					throw ioe;
				}
			}
		}
		return s.toString();
	}

	/**
	 * Null or empty input gives "". An unknown encoding name falls back to the platform default
	 * charset.
	 */
	static String getString(byte[] bv, int offset, int len, String strDefaultEnc) {
		if (bv == null || bv.length == 0) {
			return EMPTY_STRING;
		}
		if (strDefaultEnc != null && strDefaultEnc.length() > 0) {
			try {
				return new String(bv, offset, len, strDefaultEnc);
			} catch (Exception ex) {
			}
		}
		return new String(bv, offset, len);
	}

	/**
	 * Identifica o primeiro boundary embaralhado pela lista de bytes
	 * 
	 * @param strBoundary boundary a ser localizado
	 * @param boundaryEnc codificação usada para obter os bytes do boundary
	 * @param in fluxo de entrada
	 * @return bytes lidos antes do boundary, ou todos os bytes lidos se o boundary não for encontrado
	 * @throws IOException
	 */
	private byte[] readInputStream(String strBoundary, String boundaryEnc, InputStream in) throws IOException {
		// Exemplo boundary = "_s7o1c5q4g0_"
		// char ascii --> 95-115-55-111-49-99-53-113-52-103-48-95
		
		// Obtém o array de bytes do boundary
		final byte[] bytesBoundary = strBoundary.getBytes(boundaryEnc);
		
		// Cria um buffer do tamanho do boundary
		byte[] bytesBuffer = new byte[bytesBoundary.length];
		// Twice the boundary length, so the last boundary-length bytes can always be rebuilt from
		// at most two slices.
		byte[] bytesCircleBuffer = new byte[bytesBuffer.length * 2];
		
		int byteFromInStream;
		int circlePointer = 0;
		final byte bLastByteBoundary = bytesBoundary[bytesBoundary.length - 1];
		
		// Ler o Inputstream byte a byte
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytesInBetween;
		
		while ((byteFromInStream = in.read()) != -1) {
			// Colocar o byte lido no buffer de saída (baos)
			baos.write(byteFromInStream);
			
			bytesCircleBuffer[circlePointer] = (byte) byteFromInStream;
			
			if(baos.size() < bytesBuffer.length) {
				
				// Ainda não foram lidos bytes suficientes para
				// comparar com o boundary
				
			} else if( byteFromInStream == bLastByteBoundary) {
				// circlePointer: indica a posição do último byte lido 
				//				  (está sendo armazenado em bytesCircleBuffer)
				// 
				// Obtém os últimos bytes lidos do InputStream,
				// apenas no tamanho do bytesBuffer
				if(circlePointer >= bytesBuffer.length) {
					// Copia os últimos x bytes do bytesCircleBuffer para bytesBuffer
					System.arraycopy(
							/* src 	 - (Object) the source array.*/ 				bytesCircleBuffer,
							/* srcPos - (int) starting position in the source */		circlePointer-bytesBuffer.length+1,
							/* dest 	 - (Object) the destination array. */			bytesBuffer,
							/* destPos - (int) the position in the destination */		0, 
							/* length  - (int) the number of array elements to be copied. */	bytesBuffer.length); 
				} else {
					// Se o tamanho do buffer não for suficiente para copiar
					// os últimos bytes do bytesCircleBuffer, copiar a primeira parte
					int bytesStartOfCircleBuffer = bytesBuffer.length - circlePointer;
					System.arraycopy(
							bytesCircleBuffer, 
							0,
							bytesBuffer,
							bytesStartOfCircleBuffer-1,
							circlePointer+1);
					System.arraycopy(
							bytesCircleBuffer, 
							bytesCircleBuffer.length-bytesStartOfCircleBuffer+1,
							bytesBuffer,
							0,
							bytesStartOfCircleBuffer-1);
				}
				// On a match, the returned bytes exclude the boundary.
				if (Arrays.equals(bytesBuffer, bytesBoundary)) {
					byte[] bytesIncludingBoundary = baos.toByteArray();
					bytesInBetween = new byte[bytesIncludingBoundary.length - bytesBuffer.length];
					System.arraycopy(bytesIncludingBoundary, 0, bytesInBetween, 0, bytesInBetween.length);
					return bytesInBetween;
				}
			}
			circlePointer++;
			circlePointer = circlePointer % bytesCircleBuffer.length;
		}

		// Reached only at end of stream without a match, so everything read is returned.
		return baos.toByteArray();
	}

	/**
	 * Returns null for a negative length, and an empty array for 0. The sixth end-of-stream read
	 * in a row gives null.
	 */
	private byte[] readInputStream(int contentLength, InputStream in) throws IOException {
		if (contentLength < 0) {
			return null;
		}
		int counter = 0;
		int retries = 0;
		final int bufferSize = 16384;
		final ByteArrayOutputStream bytesData = new ByteArrayOutputStream(Math.min(contentLength, bufferSize));
		final byte[] buffer = new byte[bufferSize];
		
		do {
			int l = in.read(buffer, 0, Math.min(buffer.length, contentLength - counter));
			// read in byte stream
			if (l == -1) {
				if (retries >= 5) {
					return null;
				}
				retries++;
				continue;
			}
			bytesData.write(buffer, 0, l);
			counter += l;
		} while (counter < contentLength);
		
		return bytesData.toByteArray();
	}

	/**
	 * The returned bytes include the '\n'. Null means end of stream before any byte. IOException
	 * is rethrown as IllegalStateException.
	 */
	static byte[] readRawLine(final InputStream in) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bite;
			while ((bite = in.read()) >= 0) {
				baos.write(bite);
				if (bite == '\n') {
					break;
				}
			}
			if (baos.size() == 0) {
				return null;
			}

			return baos.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("Error reading the headers line", e);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<List<Object>> getParts() {
		return parts;
	}
}
