/*
 * Reads an XML file as UTF-8, signs the first element with the given tag using the PKCS#12
 * certificate and SHA-256 ("2"), and writes the result next to the input. It then reopens the
 * signed file with X509Reader and prints the signer, the validity period and whether the signature
 * checks out.
 */
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509Reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Exemplo: assina um XML com um certificado A1 e mostra o que o X509Reader lê da assinatura.
 * Uso: java -cp target/classes example/AssinarXml.java certificado.p12 senha documento.xml tag
 */
public class AssinarXml {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Uso: AssinarXml <certificado.p12> <senha> <documento.xml> <tag>");
			System.exit(2);
		}
		File entrada = new File(args[2]);
		String xml = new String(Files.readAllBytes(entrada.toPath()), StandardCharsets.UTF_8);
		String assinado = new X509CertA1(args[0], args[1]).signXML(xml, args[3], "2");

		// The pattern swaps a trailing ".xml" for the suffix, or appends it when there is none:
		// "nota.xml" and "nota" both become "nota-assinado.xml". The match is case-sensitive, so
		// "NOTA.XML" becomes "NOTA.XML-assinado.xml".
		File saida = new File(entrada.getAbsoluteFile().getParentFile(), entrada.getName().replaceFirst("(\\.xml)?$", "-assinado.xml"));
		Files.write(saida.toPath(), assinado.getBytes(StandardCharsets.UTF_8));

		X509Reader leitor = new X509Reader(saida.getPath());
		System.out.println("Arquivo assinado: " + saida.getPath());
		System.out.println("Assinante: " + leitor.getName());
		System.out.println("Validade: " + leitor.getNotBefore() + " a " + leitor.getNotAfter());
		System.out.println("Assinatura confere: " + leitor.checkXMLSignature());
	}
}
