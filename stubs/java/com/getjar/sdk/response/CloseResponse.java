// Stand-in for the GetJar SDK (not to be had here): the response that the SDK puts in the result
// Bundle when its window closes.
package com.getjar.sdk.response;

import java.io.Serializable;

public class CloseResponse implements Serializable {
	private static final long serialVersionUID = 1L;
}
