/*
 * Package-private integer constants naming two trophy kinds, 1 and 0.
 */
package com.callevik.quizonline.model;

//trophy types
class TrophyType {
	public static final int ACCUMULATE_TROPHY = 1;
	public static final int EVENT_TROPHY = 0;
	
}
