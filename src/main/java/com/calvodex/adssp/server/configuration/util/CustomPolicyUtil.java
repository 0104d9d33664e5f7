/*
 * Renders a domain's password policy as an HTML bullet list, writes it to a per-domain HTML file,
 * and works out a maximum password age in milliseconds. writePwdPolicy and the public getPwdPolicy
 * both build their markup with the private getPwdPolicy(Properties). That method pairs five
 * message keys with DomainConstants.PWD_POLICY_ATTRIB_LIST. getMaxPwdAge reads either a resultant
 * PSO's property or the domain-wide policy. The class keeps no state.
 */
package com.calvodex.adssp.server.configuration.util;

import com.calvodex.adssp.server.domain.DomainConstants;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class CustomPolicyUtil
{
    
    public static void writePwdPolicy(String domainName, Properties pwdProps)
    {
        FileOutputStream pwdFilestream = null;
        try
        {
            String productHomeDir = System.getProperty("server.home");
            String fileName = DomainUtil.getDomainTableName(domainName) + "_PasswordPolicy.html";
            File pwdFile = new File(productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + fileName);
            
            boolean allowFileWrite = false;
            String editPolicy = ADSSPPersUtil.getSyMParameter("editPwdPolicy");
            
            // The file is written only when it is newly created or when the editPwdPolicy
            // parameter is "false". Any other value, including null, leaves an existing file
            // untouched.
            if (!pwdFile.exists())
            {
                pwdFile.createNewFile();
                allowFileWrite = true;
            }
            else if ("false".equalsIgnoreCase(editPolicy))
            {
                allowFileWrite = true;
            }
            if (allowFileWrite)
            {
                // The stream truncates the file, so the whole file is replaced by freshly
                // generated markup.
                pwdFilestream = new FileOutputStream(productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + fileName);
                OutputStreamWriter osr = new OutputStreamWriter(pwdFilestream, "UTF-8");
                BufferedWriter out = new BufferedWriter(osr);
                out.write(getPwdPolicy(pwdProps));
                out.flush();
                // Closing the BufferedWriter closes the whole writer chain. The finally block
                // closes the stream again in case an exception skipped these calls.
                out.close();
                osr.close();
                pwdFilestream.close();
            }
        }
        catch (Exception e)
        {
            // Failures are printed and swallowed, so the caller gets no signal that the file was
            // not written.
            e.printStackTrace();
        }
        finally
        {
            if (pwdFilestream != null)
            {
                try
                {
                    pwdFilestream.close();
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Index i pairs policyMsg[i] with PWD_POLICY_ATTRIB_LIST[i], so both arrays must keep the same
     * order. Each non-null, non-empty value becomes an li holding the message placeholder, a space
     * and the value. Empty properties yield a bare ul element.
     */
    private static String getPwdPolicy(Properties pwdProps)
    {
        
        StringBuffer sb = new StringBuffer("<ul class=\"green-list ssp-pl-15 ssp-ml-0\">");
        String[] policyMsg =
        { "${adssp.domain_user.change_pwd.policy_req.min_pwd_age}", "${adssp.domain_user.change_pwd.policy_req.maxi_pwd_age}", "${adssp.domain_user.change_pwd.policy_req.min_pwd_length}", "${adssp.domain_user.change_pwd.policy_req.pwd_history}", "${adssp.domain_user.change_pwd.policy_req.pwd_complex_info}" };
        for (int i = 0; i < policyMsg.length; i++)
        {
            String policyName = DomainConstants.PWD_POLICY_ATTRIB_LIST[i];
            String policyValue = (String) pwdProps.get(policyName);
            // For pwdProperties, "0" shows the disabled text and any other value, such as "1",
            // shows the enabled text.
            if ("pwdProperties".equals(policyName) && policyValue != null)
            {
                if (policyValue.equals("0"))
                {
                    policyValue = "${adssp.admin.common.text.disabled}";
                }
                else
                {
                    policyValue = "${adssp.admin.common.text.enabled}";
                }
            }
            if (policyValue != null && policyValue.length() != 0)
            {
                sb.append("<li class=\"ssp-mb-7\">");
                sb.append("<span class=\"ssp-make-inline-block ssp-ml-m5\">");
                sb.append(policyMsg[i] + " " + policyValue);
                sb.append("</span>");
                sb.append("</li>");
            }
        }
        sb.append("</ul>");
        return sb.toString();
    }
    
    /**
     * Only the first entry of psoList is used as the resultant PSO. For example, a PSO value of
     * -8640000000000 becomes 8640000000000 and then 864000000 ms, which is ten days. If the
     * negated value equals Long.MIN_VALUE, the result stays 0.
     */
    public static long getMaxPwdAge(ArrayList psoList, String domainName)
    {
        
        long maxPwdAge = 0;
        if (psoList != null)
        {
            String resultantPSO = (String) psoList.get(0);
            long maxPwdAgeTime = DomainHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
            // The PSO value is a negated interval in 100-nanosecond units; converted to milliseconds
            maxPwdAgeTime = -1 * maxPwdAgeTime;
            if (maxPwdAgeTime != Long.MIN_VALUE)
            {
                maxPwdAge = maxPwdAgeTime / 10000;
            }
        }
        else
        {
            JSONObject policy = DomainHandler.getPolicies(domainName, 1L);
            // optString returns an empty string for an absent key, which Long.parseLong rejects
            // with NumberFormatException.
            maxPwdAge = Long.parseLong(policy.optString("maxPwdAge"));
            // Days converted to milliseconds
            maxPwdAge = maxPwdAge * 24 * 60 * 60 * 1000;
        }
        return maxPwdAge;
    }
    
    /**
     * Looks up the named PSO's properties for the domain and renders them with the same list
     * builder that writePwdPolicy uses.
     */
    public static String getPwdPolicy(String domainName, String psoName)
    {
        Properties pwdProps = DomainHandler.getPSOProp(domainName, psoName);
        return getPwdPolicy(pwdProps);
    }
}
