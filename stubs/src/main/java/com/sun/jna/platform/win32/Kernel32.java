// Stand-in for Windows' version API as jna-platform binds it (version.dll, kernel32.dll), which Linux lacks; on Windows jna-platform takes its place.
package com.sun.jna.platform.win32;

public interface Kernel32 {

	Kernel32 INSTANCE = new Kernel32() {
	};

	int ERROR_FILE_NOT_FOUND = 2;
	int ERROR_BAD_EXE_FORMAT = 193;
	int ERROR_RESOURCE_TYPE_NOT_FOUND = 1813;

	/** The calling thread's last error code, as Version sets it. */
	default int GetLastError() {
		return Kernel32Util.LAST_ERROR.get();
	}
}
