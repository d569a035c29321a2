/*
 * Holds a lazily created single instance whose stack collects the activities pushed to it; the
 * shown code only adds to the stack.
 */
package com.caldatra.app;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the app's open activities in one stack.
 */
public class AppManager {
	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Synchronized so that two threads calling it first at the same moment still get one shared
	 * instance.
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}
}
