/*
 * Wraps one app path and a client, recording the package name that install reports so later
 * uninstall, clear-data and close calls address that package. Until install has reported one,
 * those calls fall back to the raw path, and launch uses the path as the launch name.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;

import java.io.File;

public class MobileApplication {

    private String appPath;
    private Client client;
    private String packageName = null;
    private String launchName = null;
    private File appFile = null;


    public MobileApplication(String appPath, Client client) {
        this.appPath = appPath;
        this.client = client;
        if (appPath == null){
            throw new RuntimeException("appPath cannot be null");
        }
        if (new File(appPath).exists()){
            appFile = new File(appPath);
        }
    }

    public boolean install(boolean instrument) {
        // A path that exists on local disk is sent as an absolute path; any other string goes
        // through unchanged.
        boolean status = client.install(appFile!=null ? appFile.getAbsolutePath() : appPath, instrument, false);
        packageName = (String) client.getLastCommandResultMap().get("package");
        if (packageName!=null){
            launchName = packageName;
            // The full reported value is kept for launch and only the text before the first slash
            // becomes the package, e.g. "a.b/c" keeps "a.b/c" for launch and "a.b" as package.
            packageName = packageName.split("/")[0];
        }
        return status;
    }

    public boolean uninstall() {
        return client.uninstall(packageName == null ? appPath : packageName);
    }

    public void clear() {
        client.applicationClearData(packageName == null ? appPath : packageName);
    }

    public boolean close(){
        return client.applicationClose(packageName == null ? appPath : packageName);
    }
    
    public void launch(boolean instrumented, boolean stopIfRunning){
    	if (launchName==null){
            packageName = appPath.split("/")[0];
    		launchName = appPath;
    	}
    	client.launch(launchName, instrumented, stopIfRunning);
    }
}
