/*
 * Hands an agent a newly generated server RSA key by writing a plain-text reply straight to the
 * response writer instead of forwarding to a view. The agent's encryptedUID is passed through
 * getEncryptedRSAText with the new private key. The new public key is passed through it with the
 * agent's APUB key.
 */
package com.calvodex.adssp.client.api;

import com.calvodex.adssp.server.security.SecurityHandler;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SSPSecureMessagingAPI extends DispatchAction {
	private static Logger logger = Logger.getLogger(SSPSecureMessagingAPI.class
			.getName());

	public static ActionForward getEncryptionKey(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		PrintWriter out = response.getWriter();
		// A fresh key set is generated on every call, and its UNIQUE_ID goes back to the agent
		// with the reply.
		JSONObject encrypDetails = SecurityHandler.generateServerRSAKey();

		String encryptedAgentUID = request.getParameter("encryptedUID");
		String agentPublicKey = request.getParameter("APUB");

		String encryptedUIDHash = SecurityHandler.getEncryptedRSAText(
				encryptedAgentUID, encrypDetails.getString("PRIVATE_KEY"),
				1);
		String encryptedServerPublicKey = SecurityHandler.getEncryptedRSAText(
				encrypDetails.getString("PUBLIC_KEY"), agentPublicKey,
				0);

		// Fields are written as name=value pairs, each followed by "||", including the last one.
		out
				.println(new StringBuilder().append("UNIQUE_ID=")
						.append(encrypDetails.get("UNIQUE_ID")).append(
								"||").append("encryptedUIDHash=").append(
								encryptedUIDHash).append("||").append(
								"encryptedServerPublicKey=").append(
								encryptedServerPublicKey).append("||")
						.toString());

		// The body has already been written to the writer, so no named forward is requested.
		return mapping.findForward(null);

	}
}
