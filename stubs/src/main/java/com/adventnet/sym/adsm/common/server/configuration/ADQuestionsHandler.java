/* Stand-in for the maker's framework class ADQuestionsHandler: directory-attribute questions; hands on
   to the product's server.configuration.mfa.ADQuestionsHandler. */
package com.adventnet.sym.adsm.common.server.configuration;

import org.json.JSONArray;

public class ADQuestionsHandler
{
	public static JSONArray getADQuestions()
	{
		return com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler.getADQuestions();
	}

	public static boolean isADQuestionMappedInWF(String qId) throws Exception
	{
		return com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler.isADQuestionMappedInWF(qId);
	}
}
