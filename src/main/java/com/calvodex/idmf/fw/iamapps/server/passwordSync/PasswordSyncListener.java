/*
 * Runs one PasswordSynchronizer operation on its own thread: the constructor loads and
 * instantiates the provider class named in the details and starts the thread, doAction waits for
 * it, and getStatus then reads the synchronizer's result.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class PasswordSyncListener implements Runnable {

    private Class handler;
    private Thread thread;
    private JSONObject details;
    private String methodtocall;
    private PasswordSynchronizer synchronizer;
    private static Logger logger = Logger.getLogger("IDMFLogger");

    public PasswordSyncListener(JSONObject details, String methodtocall) throws Exception {
        this.details = details;
        this.methodtocall = methodtocall;
        handler = Class.forName((String) details.get("PROVIDER_CLASS"));
        // The provider class needs a public no-argument constructor and must implement
        // PasswordSynchronizer, otherwise construction throws before any thread starts.
        synchronizer = (PasswordSynchronizer) (handler.getConstructor().newInstance());
        thread = new Thread(this);
        thread.start();
    }

    public JSONObject getStatus() {
        return synchronizer.getStatus();
    }

    public void doAction() {
        try {
            // If interrupted, this returns without waiting, so getStatus may read an unfinished
            // operation.
            thread.join();
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
    }

    public Object getDetails(String key) {
        try {
            return details.get(key);
        } catch (Exception e) {
                logger.log(Level.INFO, "Exception :: ", e);
            return null;
        }
    }

    public void run() {
        try {
            // methodtocall must name a public method taking one JSONObject, such as
            // changePassword; its return value is discarded and failures are only logged.
            Method action = handler.getMethod(methodtocall, JSONObject.class);
            action.invoke(synchronizer, details);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
    }
}
