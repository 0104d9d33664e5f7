/*
 * Scans one dictionary file line by line on an executor thread and returns the first line that the
 * new password equals, or contains when dictWordContains is "true", ignoring case. An empty string
 * means no match or a read failure. Lines are escaped before comparison, and the scan stops early
 * when its thread is interrupted.
 */
package com.calvodex.adssp.server.passwordpolicy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

class DictionarySearch implements Callable<String> {

    private String fileName;
    private String words;
    private StringBuilder sb;
    private String matchedDicWord;
    private String dictWordContains;
    private String newPassword;
    private Boolean isMatched;
    private String sessionId;


    private static Logger logger = Logger.getLogger(DictionarySearch.class.getName());
    public DictionarySearch(String fileName, String dictWordContains, String pwd, String sessionId) {
        this.fileName = fileName;
        this.words = "";
        this.sb = new StringBuilder();

        this.matchedDicWord = "";
        this.dictWordContains = dictWordContains;
        this.newPassword = pwd ;
        this.isMatched = false;
        this.sessionId = sessionId;
    }
    @Override
    public String call() {
        try {
            BufferedReader br= new BufferedReader(new FileReader(fileName));
            String line=br.readLine();
            while(line!=null){
                // Each line has backslashes doubled, double quotes prefixed with a backslash and
                // one trailing comma removed before comparing, so an entry "abc," is matched as
                // "abc".
                line = line.replaceAll("\\\\","\\\\\\\\");
                line = line.replaceAll("\\\"","\\\\\\\"");
                line = line.replaceAll(",$","");

                if (dictWordContains.equals("true")) {
                    if (newPassword.toLowerCase().indexOf(line.toLowerCase()) != -1) {
                        this.matchedDicWord = line;
                        break;
                    }
                } else {
                    if (newPassword.toLowerCase().equals(line.toLowerCase())) {
                        this.matchedDicWord = line;
                        break;
                    }
                }
                line=br.readLine();
                // The interrupt flag is checked once per line, after the next line is read, so
                // shutdownNow on the owning executor ends the scan and the method returns the
                // empty result.
                if (Thread.currentThread().isInterrupted()) {
                    logger.log(Level.INFO, "Dictionary File read interrupted for: "+fileName);
                    break;
                }
            }
            br.close();

        } catch (Exception ex) {
            // Read errors are only printed and the result stays empty, so a missing file counts as
            // no match.
            ex.printStackTrace();
        }
        return this.matchedDicWord;
    }
    public String getMatchedWord() {
        return this.matchedDicWord;
    }
}
