/*
 * Reads a hardware serial for this machine: from the wmic output on Windows, or elsewhere from the
 * first non-empty of three system files. Every failure is swallowed and yields an empty string.
 */
package br.com.dorrenex.api.utils.v3.sec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Hardware {

	/**
	 * Número de série do hardware desta máquina: no Windows, o da BIOS; nos demais, o primeiro
	 * que o sistema deixa ler (serial e UUID da placa, ou o machine-id). Vazio quando nenhum é
	 * encontrado.
	 */
	public static String getSerialNumber() {
		try {
			if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
				final Process p = new ProcessBuilder("wmic", "bios", "get", "serialnumber").redirectErrorStream(true).start();
				// wmic prints a header line and then the value. Splitting on line breaks, trimming
				// surrounding spaces and keeping the last line drops the header; output of a
				// single line gives "".
				final String[] lines = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s*\\n\\s*");
				return lines.length > 1 ? lines[lines.length - 1].trim() : "";
			}
			for (final String file : new String[] { "/sys/class/dmi/id/product_serial", "/sys/class/dmi/id/product_uuid", "/etc/machine-id" }) {
				try {
					final String serial = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
					// An unreadable or missing file just moves on to the next candidate.
					if (!serial.isEmpty())
						return serial;
				} catch (final Exception e) {
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
