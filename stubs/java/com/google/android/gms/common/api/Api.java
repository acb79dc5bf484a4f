// Stand-in for the sign-in service's Api (sign-in is not rebuilt): names an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
	public final String name;

	public Api(String name) {
		this.name = name;
	}
}
