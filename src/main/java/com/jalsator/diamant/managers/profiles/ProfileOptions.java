/*
 * Holds the profiling switch, the matchOnLastDigits count and the anisToIgnore string, with no
 * setters, so every value is fixed at construction. ProfilesManager reads isProfilingActive from
 * the instance that the platform configuration parser returns.
 */
package com.jalsator.diamant.managers.profiles;

public class ProfileOptions {

	private boolean profilingActive;
	private int matchOnLastDigits;
	private String anisToIgnore;

	public ProfileOptions(boolean profilingActive, int matchOnLastDigits, String anisToIgnore) {
		this.profilingActive = profilingActive;
		this.anisToIgnore = anisToIgnore;
		this.matchOnLastDigits = matchOnLastDigits;
	}

	public boolean isProfilingActive() {
		return profilingActive;
	}

	public int getMatchOnLastDigits() {
		return matchOnLastDigits;
	}

	public String getAnisToIgnore() {
		return anisToIgnore;
	}
	
	@Override
	public String toString() {
		return "ProfileOptions(profilingActive=" + this.isProfilingActive() + ", matchOnLastDigits="
				+ this.getMatchOnLastDigits() + ", anisToIgnore=" + this.getAnisToIgnore() + ")";
	}
	
}
