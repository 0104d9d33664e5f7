/*
 * Reads one process stream on its own thread and appends each line to the public output field
 * until the stream ends. ps chooses the PowerShell command, and the adssp.powershell setting takes
 * precedence over the given default.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellStreamHandler implements Runnable {

    private static Logger logger = Logger.getLogger("IDMFLogger");

    private String message;
    // stays null until the stream yields a line
    public String output;
    private BufferedReader reader;
    // the console command: setting adssp.powershell, else the given default
    public static String ps(String cmd) { return System.getProperty("adssp.powershell", cmd); }

    public PowerShellStreamHandler(InputStream inputStream, PrintStream out){
        reader = new BufferedReader(new InputStreamReader(inputStream));
        // message is still null at this point, so it always becomes the empty string and lines are
        // joined with no separator.
        message = null != message? message : "";
    }

    @Override
    public void run() {
        String line;
        try{
            // readLine blocks until the process writes a line or closes the stream, so output is
            // complete only once this thread ends.
            while(null != (line = reader.readLine())){
                output += (message + line);
            }
            reader.close();
        }catch(IOException e){
            logger.log(Level.INFO, "Exception :: ",e);
        }
    }

}
