/*
 * Splits a table data URL of the form shown below into the server root, the app id, the table id
 * and the schema ETag that the table client needs, and keeps the full URL as dataUri. Parsing
 * happens once in the constructor; the setters only replace single fields and derive nothing.
 */
package org.dralaria.docker;

import java.net.URI;
import java.net.URISyntaxException;

// Data URI format:
//  http://<domain>:<port>/<appId>/tables/<tableId>/ref/<odkTableSchemaETag>/rows
//  e.g. "http://203.0.113.10:80/odktables/sample-app/tables/data10/ref/uuid:b12ea17d-2e90-4ee1-bcb8-9985b921fce9/rows";

public class ODKTableIdentifier {

	// Data URI split up into its parts
	private String uri;
	private String appId;
	private String tableId;
	private String schemaETag;
	private String dataUri;

	public ODKTableIdentifier(String dataUri) throws URISyntaxException {

		this.dataUri = dataUri;
		
		// URI
		URI uri = new URI(dataUri);
		String domain = uri.getHost();
		int port = uri.getPort();
		String aggUri = uri.getScheme() + "://" + domain + (port == -1 ? "" : ":" + port);
		this.uri = aggUri;

		// Initial offset of appId in dataUri
		int beginAppId = aggUri.length() + 1;
		
		// Final offset of appId in dataUri
		int endAppId = dataUri.indexOf("/tables/");

		// App Id
		this.appId = dataUri.substring(beginAppId, endAppId);
		
		// Partial tableUri
		String tablePlusSchema = dataUri.substring(endAppId + "/tables/".length());
		
		// Table Id
		String tableId = tablePlusSchema.substring(0, tablePlusSchema.indexOf("/"));
		// appId runs from just after the root's slash up to "/tables/", so for the sample it is
		// odktables/sample-app, inner slash included; the ETag is cut out by the lengths of
		// "/ref/" and "/rows", giving uuid:b12ea17d-2e90-4ee1-bcb8-9985b921fce9.
		this.tableId = tableId;
		
		// Schema Etag
		this.schemaETag = tablePlusSchema.substring(tableId.length() + "/ref/".length(), tablePlusSchema.length() - "/rows".length());
 	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getSchemaETag() {
		return schemaETag;
	}

	public void setSchemaETag(String schemaETag) {
		this.schemaETag = schemaETag;
	}

	public String getDataUri() {
		return dataUri;
	}

	public void setDataUri(String dataUri) {
		this.dataUri = dataUri;
	}

}
