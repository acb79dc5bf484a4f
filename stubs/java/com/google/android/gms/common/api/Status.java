// Stand-in for the sign-in service's Status (sign-in is not rebuilt): a result's status code, 0 = success.
package com.google.android.gms.common.api;

public final class Status {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
