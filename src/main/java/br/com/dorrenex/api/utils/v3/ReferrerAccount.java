/*
 * Fetches licenses from another license server instead of a local file. getLicencas calls the
 * referer URL built by RefererServerLicense.getXmlLicUrl and expects the JSON that getResponse
 * produces. It decodes each Base64 item, parses it with AuthorizationXML and merges everything
 * into one cached map. The method is synchronized, so concurrent callers share one fetch and one
 * cache.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReferrerAccount extends LicAccount {
    private final String referer;
    private Map<String, Date> bundleLicencas;
    private String jsonContent = null;
    
    public ReferrerAccount(String referer) {
    	this.referer = referer;
    }

	@Override
	protected File getLicFileXml() {
		return null;
	}

	@Override
	public synchronized Map<String, Date> getLicencas() {
		// The fetch repeats whenever the cache is null or empty, so a failed or empty result is
		// retried on the next call.
		if (bundleLicencas == null || bundleLicencas.size()==0) {
			try {
	            StringBuilder response = new StringBuilder();
				String uri = RefererServerLicense.getXmlLicUrl(referer);
				int responseCode = ServerLicense.sendPayload2(uri, null, response);
				if (responseCode == 200) {
					jsonContent = response.toString();
	    		} else {
	                System.err.printf("O servidor retornou uma resposta inválida: %d\n\\n%s\n", responseCode, response.toString());
	    		}
            } catch (Exception e) {
                System.out.println("REFERRER-ERROR: "+referer);
                e.printStackTrace();
            }
            
			// The cache is replaced before parsing, so if there is no response an empty map is
			// returned and the status is left unchanged.
			bundleLicencas = new TreeMap<>();
			if (jsonContent != null) {
				Map<String, Object> data = new TreeMap<>();
				if (JsonUtils.jsonToMap(jsonContent, data)) {
					List<Map<String, String>> itens = (List<Map<String, String>>)data.get("itens");
					for (Map<String, String> item : itens) {
						try {
							byte[] xmlData = Base64.decode(item.get("data"));
				            Map<String, Date> licencas = new AuthorizationXML(xmlData, allowDynamicLics()).getLicencas();
				            // Each item is merged into the same map, so licenses from several XML
				            // files add up into one result.
				            ServerLicense.mergeLicences(bundleLicencas, licencas);
						} catch (Exception e) {
			                System.out.println("LIC: Falha ao ler a XML do servidor.");
			                e.printStackTrace();
						}
					}
	                setStatus(bundleLicencas.size() > 0 ? "Ativo." : "Licença não retornada.");
				} else {
	                System.out.println("LIC: Falha ao ler a resposta do servidor.");
	                setStatus("Falha na comunicação com o servidor.");
				}
			} else {
                System.out.println("LIC: SEM resposta do servidor.");
			}
		}
        
		return bundleLicencas;
	}

	@Override
	protected boolean allowDynamicLics() {
		return true;
	}

}
