/*
 * Holds the signed-in Client for other screens and a static reference to itself, so code without a
 * Context can reach resources and the base context.
 */
package com.app.activities;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.app.Client;
import com.utils.PersistTool;

public class MainApp extends Application {
	private Client client;
	private static MainApp app;
	
	public void setClient(Client client) {
		this.client = client;
	}

	public Client getClient() {
		return this.client;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static accessors depend on this assignment in onCreate.
		app=this;
		
		PersistTool.init(getApplicationContext());
	}

	public static Context baseContext(){
		return app.getBaseContext();
	}

	public static Resources getBaseResource(){
	
		return app.getResources();
	}

	public static MainApp getMainApp(){
		return app;
	}
}
