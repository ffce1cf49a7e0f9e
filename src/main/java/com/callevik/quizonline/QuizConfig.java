/*
 * Process-wide settings kept as static fields: server address and port, supported languages, ad
 * and image flags, and ids for purchases and analytics.
 */
package com.callevik.quizonline;

import com.callevik.quizonline.model.Protocol;

public class QuizConfig {
	public static final String TAG = "QUIZ";
	public static boolean DEBUG = false;
	public static String serverIP = "203.0.113.10"; 
	public static int serverPort = 80;
	/**
	 * Filled in by QuizApp.onCreate from the default display, in pixels.
	 */
	public static int SCREEN_HEIGHT;
	public static int SCREEN_WIDTH;
	public static int [] languages = new int [] { Protocol.LANGUAGE_EN, Protocol.LANGUAGE_RU };
	public static boolean dontLoadUserImages = false;
    public static boolean SHOW_ADS = true;
    public static final String PURCHASE_DELUXE_ID = "deluxe"; 
    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	
}
