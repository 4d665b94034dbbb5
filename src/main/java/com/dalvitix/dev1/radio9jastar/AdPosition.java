/*
 * The positions a caller can hand to AdManager.setupAds.
 */
package com.dalvitix.dev1.radio9jastar;

// Where an ad goes on a screen; NONE shows no ad.
public enum AdPosition {
	NONE
}
