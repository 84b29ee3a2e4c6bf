/*
 * Stand-in for the old AdMob SDK, which no registry serves: an ad service is not rebuilt here.
 * The request only holds what the caller sets.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {

	public enum Gender {
		MALE, FEMALE
	}

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}

	private Gender mGender;
	private Set<String> mKeywords;

	public AdRequest setGender(Gender gender) {
		mGender = gender;
		return this;
	}

	public AdRequest setKeywords(Set<String> keywords) {
		mKeywords = keywords;
		return this;
	}
}
