// Stand-in for Windows' version API as jna-platform binds it (version.dll, kernel32.dll), which Linux lacks; on Windows jna-platform takes its place.
package com.sun.jna.platform.win32;

import com.sun.jna.LastErrorException;

public class Kernel32Util {

	/** The calling thread's last error code, which Kernel32.GetLastError returns. */
	static final ThreadLocal<Integer> LAST_ERROR = ThreadLocal.withInitial(() -> 0);

	/** The system message text of an error code that Version sets. */
	public static String formatMessageFromLastErrorCode(int code) {
		switch (code) {
		case Kernel32.ERROR_FILE_NOT_FOUND:
			return "The system cannot find the file specified.";
		case Kernel32.ERROR_BAD_EXE_FORMAT:
			return "%1 is not a valid Win32 application.";
		case Kernel32.ERROR_RESOURCE_TYPE_NOT_FOUND:
			return "The specified resource type cannot be found in the image file.";
		default:
			throw new LastErrorException(317); // ERROR_MR_MID_NOT_FOUND: no message for the code
		}
	}
}
