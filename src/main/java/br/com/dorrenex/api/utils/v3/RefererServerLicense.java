/*
 * Builds and answers a hashed request for license XML files. getXmlLicUrl creates a URL carrying a
 * date-stamped xmlid, a random salt and the MD5 hash of both. On the serving side, getResponse
 * recomputes that hash and, when it matches, returns JSON with one Base64 item for each
 * non-referrer account's license XML. readFile turns each file into text, and encondeXMLData then
 * encodes that text.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RefererServerLicense {
	private final static SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd"); 
	
	public final static String getResponse(String xmlid, String salt, String hash) {
		// A mismatch returns plain text, not JSON, so a caller that parses the reply as JSON sees
		// a parse failure.
		if (!hash(xmlid, salt).equals(hash)) return "Invalid payload.";
		
		Map<String, Object> result = new TreeMap<>();
		List<Map<String, String>> itens = new ArrayList<>();
		for (ServerLicense sl : ServerLicense.getInstances().values()) {
			try {
				for (LicAccount la : sl.getAccounts().values()) {
					// Referrer accounts return null from getLicFileXml, so they have no file to
					// send.
					if (la instanceof ReferrerAccount) continue;
					
					String data = encondeXMLData(la.getLicFileXml());
					// Missing or unreadable files are left out of the list rather than reported.
					if (data != null) {
						Map<String, String> item = new TreeMap<>();
						item.put("xmlid", la.getXmlId());
						item.put("data", data);
						itens.add(item);
					}
				}
			} catch (Exception e) {
				// An exception drops only the remaining accounts of this server instance; the
				// other instances are still listed.
				e.printStackTrace();
			}
		}
		result.put("itens", itens);
		
		return JsonUtils.toJson(result);
	}

	private static String encondeXMLData(File file) {
		if (file != null && file.exists()) {
			try {
				// If readFile hits an IOException it returns null, so getBytes throws here, the
				// catch below logs it, and the method returns null.
				byte[] bytes = readFile(file).getBytes("UTF-8");
				String encoded = Base64.encode(bytes);
				return encoded;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private final static String hash(String xmlid, String salt) {
		return StrUtils.md5String(xmlid+"_L2MAKER_"+salt);
	}

	public final static String getXmlLicUrl(String baseUrl) {
		// The random part is below 1000000 and is zero-padded to nine digits, so 0.123456 gives
		// "000123456" after the yyyyMMdd date.
		String xmlid = String.format("%s%09d", SDF.format(new Date()), (long)(1000000*Math.random()));
		String salt = StrUtils.md5String("L2M"+Math.random());
		String hash = hash(xmlid, salt);
		// The parameter names match the xmlid, hash and salt arguments that getResponse checks.
		return baseUrl + "/l2s/agente/?xmlid="+xmlid+"&hash="+hash+"&salt="+salt;
	}
	
    public final static String readFile(File file) {
    	if (file == null) return null;
    	
    	String result = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;
			StringBuilder sb = new StringBuilder();
			// Every line, including the last, gets the platform separator, so the text can differ
			// from the file's bytes.
			String ls = System.getProperty("line.separator");
			while((line = br.readLine()) != null) {
			        sb.append(line);
			        sb.append(ls);
			    }
			br.close();
			result = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

}
