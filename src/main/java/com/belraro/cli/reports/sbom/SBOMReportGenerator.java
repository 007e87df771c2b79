/*
 * Works out an upload content type and a display label from the report file's extension, then
 * produces the report through the server in two steps. generate first asks the server to prepare
 * the report data and blocks until the progress callback reports 100. Only then does it request
 * the file itself. Progress percentages are passed to the caller's callback as they arrive.
 * generate returns null when the extension is not recognised or when preparation throws.
 */
package com.belraro.cli.reports.sbom;

import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.cli.remote.Server;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntConsumer;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBOMReportGenerator {
	
	/**
	 * Entries from this class are logged under the RemoteServer logger name, not under this class.
	 */
	private final static Logger log = LoggerFactory.getLogger(RemoteServer.class);

	private final BelraroAnalysisResult results;
	private final Server server;
	private final File report;
	private final ContentType contentType;
	private final String formatName;

	public SBOMReportGenerator(Server server, BelraroAnalysisResult results, File file) {
		this.results = results;
		this.server = server;
		this.report = file;
		
		// based on file name extension we set the type
		// and other metadata
		String name = report.getName().toLowerCase();
		if (name.endsWith(".pdf")) {
			contentType = Server.APPLICATION_PDF;
			formatName = "Bible (PDF)";
		}
		else
		if (name.endsWith(".csv")) {
			contentType = Server.TEXT_CSV;
			formatName = "Bible (CSV)";
		}
		else
		if (name.endsWith(".cdx.json")) {
			contentType = Server.APPLICATION_CDX_JSON;
			formatName = "CycloneDX (JSON)";
		}
		else
		if (name.endsWith(".cdx.xml")) {
			contentType = Server.APPLICATION_CDX_XML;
			formatName = "CycloneDX (XML)";
		}
		else
		if (name.endsWith(".json")) {
			contentType = Server.APPLICATION_JSON;
			formatName = "Bible (JSON)";
		}
		else {
			// With an unrecognised extension both values stay null, and generate returns null
			// without contacting the server.
			contentType = null;
			formatName = null;
		}
		
		log.info("File name: {}; content type={}; format name={}", report, contentType, formatName);
	}
		
	public String getFormatName() {
		return formatName;
	}

	public ContentType getContentType() {
		return contentType;
	}

	/**
	 * Returns whatever the server's file call returns, but only after preparation has reached 100
	 * percent; the prepared data is looked up by project UUID and branch.
	 */
	public File generate(IntConsumer callback) {
		if (contentType == null)
			return null;
		if (!prepareBible(callback))
			return null;
		return server.generateSbomReportFile(results.projectUuid, results.projectBranch, report, contentType);
	}

	private boolean prepareBible(IntConsumer callback) {
		boolean res;
		try {
			// A count of one means await returns only after some callback reports exactly 100;
			// values like 99 or 101 do not release it.
			CountDownLatch latch = new CountDownLatch(1);
			server.prepareBible(results.projectUuid, results.projectBranch, pc -> {
				// The caller sees every progress value, including the final 100, before the
				// waiting thread is released.
				callback.accept(pc);
				if (pc == 100) {
					log.debug("Generation finished!");
					latch.countDown();
				} else
					log.debug("Current progress: {}/100", pc);
			});
			log.debug("Waiting for bible generation to end...");
			latch.await();
			log.debug("Bible generation finished!");
			res = true;
		} catch (Exception e) {
			// Any exception, including an interrupted await, is logged and turned into false, so
			// generate returns null.
			log.warn("Unexpected", e);
			res = false;
		}

		return res;
	}
}
