/*
 * Renders a domain's password policy properties as an HTML list of message placeholders, and
 * writes that list to a file for each domain under the web app's html folder. It also derives a
 * maximum password age in milliseconds. writePwdPolicy and the public getPwdPolicy both use the
 * private renderer. The renderer pairs DomainHandler.policyNames with five message keys by index.
 */
package com.calvodex.adssp.server.configuration.util;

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

/**
 * Stores Password Policies as an HTML File.
 */
public class CustomPolicyUtil {
    
    /**
     *    method to write Pwd Policy to the domain's policy HTML file.
     *    The file is only overwritten when it doesn't exist yet or policy editing is turned off.
     */
    public static void writePwdPolicy(String domainName,Properties pwdProps){
        FileOutputStream pwdFilestream=null; 
        try{
            String productHomeDir = System.getProperty("server.home");
            // The file name is the domain's table name followed by _PasswordPolicy.html.
            String fileName     = DomainUtil.getDomainTableName(domainName)+"_PasswordPolicy.html";
            File   pwdFile      = new File(productHomeDir+File.separator+"webapps"+File.separator+"adssp"+File.separator+"html"+File.separator+fileName);
            String editPolicy   = ADSSPPersUtil.getSyMParameter("editPwdPolicy");
            
            boolean allowFileWrite=false;
            // A missing file is always created and written. An existing file is rewritten only
            // when editPwdPolicy is "false" in any case; any other value, including null, keeps it
            // unchanged.
            if(!pwdFile.exists()){
                pwdFile.createNewFile();
                allowFileWrite=true;
            }else if("false".equalsIgnoreCase(editPolicy)){
                allowFileWrite=true;
            }
            if(allowFileWrite){
                pwdFilestream = new FileOutputStream(productHomeDir+File.separator+"webapps"+File.separator+"adssp"+File.separator+"html"+File.separator+fileName);
                // The HTML is written as UTF-8 regardless of the platform's default charset.
                OutputStreamWriter osr = new OutputStreamWriter(pwdFilestream,"UTF-8");
                BufferedWriter out =  new BufferedWriter(osr);
                out.write(getPwdPolicy(pwdProps));
                out.flush();
                out.close();
                osr.close();
                pwdFilestream.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(pwdFilestream!=null){
                try {
                    // Closes the stream again when writing threw before the explicit closes; a
                    // second close of an already closed stream has no effect.
                    pwdFilestream.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }
    
    /**
     * This method builds the policy HTML list
     */
    private static String getPwdPolicy(Properties pwdProps){
        StringBuffer sb=new StringBuffer("<ul class=\"green-list ssp-pl-15 ssp-ml-0\">");
        // policyMsg[i] is paired with DomainHandler.policyNames[i], so policyNames needs at least
        // five entries in the same order.
        String policyMsg[] = {"${adssp.domain_user.change_pwd.policy_req.min_pwd_age}","${adssp.domain_user.change_pwd.policy_req.maxi_pwd_age}","${adssp.domain_user.change_pwd.policy_req.min_pwd_length}","${adssp.domain_user.change_pwd.policy_req.pwd_history}","${adssp.domain_user.change_pwd.policy_req.pwd_complex_info}"};
        String policyName=null;
        String policyValue=null;
        for(int i=0;i<policyMsg.length;i++){
            policyName=DomainHandler.policyNames[i];
            policyValue=(String)pwdProps.get(policyName);
            // For pwdProperties, "0" shows the disabled label and any other non-null value shows
            // the enabled label.
            if("pwdProperties".equals(policyName) && policyValue!=null){
                    if(policyValue.equals("0")){
                    policyValue="${adssp.admin.common.text.disabled}";
                    }else{
                    policyValue="${adssp.admin.common.text.enabled}";
                    }
            }
            // Missing or empty values are skipped, so the result can be a bare <ul ...></ul>.
            if(policyValue==null || policyValue.length()==0){
                continue;
            }
            sb.append("<li class=\"ssp-mb-7\">");
            sb.append("<span class=\"ssp-make-inline-block ssp-ml-m5\">");
            // The placeholder is followed by a space and the value, for example
            // "${adssp.domain_user.change_pwd.policy_req.min_pwd_length} 8".
            sb.append(policyMsg[i]+" "+policyValue);
            sb.append("</span>");
            sb.append("</li>");  
        }
        sb.append("</ul>");
        return sb.toString();
    }
    
    /**
     * Utility method to get the resultant maxpwdage
     */
    public static long getMaxPwdAge(ArrayList psoList,String domainName){
        long maxPwdAge=0;
        if(psoList!=null){
            // A non-null list must hold at least one element, and its first entry is used as the
            // resultant PSO.
            String resultantPSO =  (String)psoList.get(0);
            long maxPwdAgeTime = DomainHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
            maxPwdAgeTime = -1*maxPwdAgeTime;
            // Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE, so this test catches that
            // case and leaves 0. Otherwise, for example, -864000000000 becomes 864000000000, and
            // dividing by 10000 gives 86400000.
            if(maxPwdAgeTime!=Long.MIN_VALUE){
                maxPwdAge = maxPwdAgeTime/10000;
            }
        }else{
            JSONObject policy = DomainHandler.getPolicies(domainName,1);
            // optString returns "" for a missing key, so parseLong would throw
            // NumberFormatException. A value of "42" gives 42*24*60*60*1000 = 3628800000.
            maxPwdAge  = Long.parseLong(policy.optString("maxPwdAge"));
            maxPwdAge  = maxPwdAge*24*60*60*1000;
        }
        return maxPwdAge;
    }
    
    /**
     * utility method to get the password policy
     */
    public static String getPwdPolicy(String domainName,String psoName){
        // Fetches the PSO's properties and renders them with the same HTML builder used for the
        // policy file.
        Properties pwdProps=DomainHandler.getPSOProp(domainName, psoName);
        return getPwdPolicy(pwdProps);
    }
}
