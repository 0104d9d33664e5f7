/*
 * Checks a password against the configured dictionary files in parallel, with one DictionarySearch
 * thread per file, and reports the first word found into fields under matchedDicWord. Executors
 * are kept per session id in a shared map, so a newer check for the same session shuts down the
 * one still running. A call removes the map entry when done, as long as the entry still holds that
 * call's own executor.
 */
package com.calvodex.adssp.server.passwordpolicy;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class DictionaryWordFinder {
    private static volatile DictionaryWordFinder instance=null;

    private static HashMap sessionIdExecMap = new HashMap();

    public static final Integer MIN_WORD_LENGTH_FOR_DICT_CHECK = 5;

    /**
     * Lazily creates the single instance with double-checked locking; the volatile field makes the
     * published instance visible to other threads.
     */
    public static DictionaryWordFinder getInstance(){
        if(instance == null){
            synchronized (DictionaryWordFinder.class){
                if(instance == null){
                    instance=new DictionaryWordFinder();
                }
            }
        }
        return instance;
    }
    /**
     * fields must hold DICTIONARY_Custom, a comma-separated list of file names or "-1" for none,
     * and DICT_WORDS_CONTAINS_Custom; passwords under five characters return false with an empty
     * matchedDicWord.
     */
    public static Boolean isDictionaryWordMatched(String pwd, JSONObject fields, String sessionId)
            throws Exception{

        if (pwd.length() < MIN_WORD_LENGTH_FOR_DICT_CHECK) {
            fields.put("matchedDicWord","");
            return false;
        }
        Boolean result = false;
        String matchedWord="";
        String dictFiles = fields.getString("DICTIONARY_Custom");
        String dictWordContains = fields.getString("DICT_WORDS_CONTAINS_Custom");
        String[] dictFilesArray = dictFiles.split(",");
        // With "-1" the method returns before matchedDicWord is written.
        if (dictFiles.equals("-1")) {
            return false;
        }

        // The pool is as large as the file list, so "a.txt,b.txt" gives two threads searching both
        // files at once.
        ExecutorService executor = Executors.newFixedThreadPool(dictFilesArray.length);
        CompletionService<String> completionService = new ExecutorCompletionService<String>(executor);
        synchronized (sessionIdExecMap) {
            // A newer check for the same session cancels the one still running
            if (sessionIdExecMap.get(sessionId) != null) {
                ExecutorService previous = (ExecutorService) sessionIdExecMap.get(sessionId);
                previous.shutdownNow();
                sessionIdExecMap.remove(sessionId);
            }
            sessionIdExecMap.put(sessionId, executor);
        }
        for (String dictFile: dictFilesArray) {
            // Each file resolves to user.dir/../webapps/adssp/resources/dictionaries/<name>.
            String dictDir = System.getProperty("user.dir")+File.separator+"..";
            dictDir = dictDir+File.separator+"webapps"+File.separator+"adssp"+File.separator+"resources"+File.separator+"dictionaries"+File.separator;
            String fileName = dictDir + dictFile;
            DictionarySearch dictSearch = new DictionarySearch(fileName, dictWordContains, pwd, sessionId);

            completionService.submit(dictSearch);
        }

        for (int i=0; i<dictFilesArray.length; i++) {
            try {
                // Results arrive in completion order; the first non-empty one wins and ends the
                // loop, while an interrupted or failed task is printed and the next result is
                // awaited.
                Future<String> resultValue = completionService.take();
                String tempMatchedWord = resultValue.get();
                if ((null != tempMatchedWord) && (!"".equals(tempMatchedWord))) {
                    result = true;
                    matchedWord = tempMatchedWord;
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        if (result) {
            // After a match, shutdownNow interrupts the remaining searches; without one, shutdown
            // lets any remaining task finish.
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }
        synchronized (sessionIdExecMap) {
            // The entry is removed only if it still holds this executor, since a newer call for
            // the same session may have replaced it.
            if (sessionIdExecMap.get(sessionId) == executor) {
                sessionIdExecMap.remove(sessionId);
            }
        }
        fields.put("matchedDicWord",matchedWord);
        return result;
    }
}
