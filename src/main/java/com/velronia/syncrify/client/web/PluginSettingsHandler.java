package com.velronia.syncrify.client.web;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.Plugin;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import util.FileUtils;

/**
 * Operation plugin of the client's web server: shows the settings of one plugin of a profile (the
 * values the plugin saves into the profile) in a form. The form's submit saves them into the profile
 * and goes back to the web UI's index.html. Parameters: profile, index (in the profile's plugins)
 * and, on submit, one per setting.
 */
public class PluginSettingsHandler extends WorkerHandler {

	@Override
	public boolean handle() throws Exception {
		String name = request.getParameter("profile");
		// A missing or unparsable index falls back to -1, which the range check below rejects.
		int index = FileUtils.parseInt(request.getParameter("index"), -1);
		// Only a profile stored on this machine is opened; any other name ends on the "No plugin"
		// page.
		SyncProfile profile = name != null && SyncProfile.isLocalProfile(name) ? new SyncProfile(name) : null;
		if (profile == null || index < 0 || index >= profile.getPlugins().size()) {
			displayRawHtml("<html><body>No plugin " + index + " in profile " + StringEscapeUtils.escapeHtml(name) + "</body></html>");
			return true;
		}
		Plugin plugin = profile.getPlugins().get(index);
		// The plugin writes its current settings as child elements of a fresh "plugin" element.
		// Those element names are both the form's field names and the parameters read on submit.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element settings = doc.createElement("plugin");
		doc.appendChild(settings);
		plugin.saveConfig(doc, settings);

		if ("POST".equals(request.getMethod())) {
			// Only settings the request names are overwritten; one left out of the submit keeps
			// its current value. The plugin reads the edited tree back before the profile is
			// saved.
			for (Node n = settings.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && request.getParameter(n.getNodeName()) != null) {
					n.setTextContent(request.getParameter(n.getNodeName()));
				}
			}
			plugin.loadConfig(doc, settings);
			// A failed save shows a page instead of redirecting, so the user sees the change was
			// not stored.
			if (!profile.save()) {
				displayRawHtml("<html><body>Unable to save profile " + StringEscapeUtils.escapeHtml(name) + "</body></html>");
				return true;
			}
			response.sendRedirect("index.html");
			return true;
		}

		// The form posts back to this operation with profile and index as hidden fields, so the
		// submit reaches the same plugin.
		StringBuilder html = new StringBuilder("<html><head><title>Plugin settings</title><link rel=\"stylesheet\" href=\"SyncrifyClientFE.css\"></head><body><h2>")
				.append(StringEscapeUtils.escapeHtml(plugin.getDescription())).append("</h2><form method=\"post\" action=\"app\">")
				.append("<input type=\"hidden\" name=\"operation\" value=\"plugin\"><input type=\"hidden\" name=\"profile\" value=\"")
				.append(StringEscapeUtils.escapeHtml(name)).append("\"><input type=\"hidden\" name=\"index\" value=\"").append(index).append("\"><table>");
		// Text and other non-element children are skipped; each element becomes one labelled
		// input.
		for (Node n = settings.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				html.append("<tr><td>").append(n.getNodeName()).append("</td><td><input name=\"").append(n.getNodeName()).append("\" value=\"")
						.append(StringEscapeUtils.escapeHtml(n.getTextContent())).append("\" size=\"60\"></td></tr>");
			}
		}
		displayRawHtml(html.append("</table><input type=\"submit\" value=\"Save\"> <a href=\"index.html\">Cancel</a></form></body></html>").toString());
		return true;
	}
}
