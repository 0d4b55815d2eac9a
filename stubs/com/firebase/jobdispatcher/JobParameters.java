/*
 * Stand-in for the Firebase JobDispatcher's JobParameters: that library is not served here. No
 * member of it is called.
 */
package com.firebase.jobdispatcher;

/**
 * An empty class here, unlike the library's JobParameters, an interface with getters.
 */
public class JobParameters {
}
