// Stand-in for Windows' version API as jna-platform binds it (version.dll, kernel32.dll), which Linux lacks; on Windows jna-platform takes its place.
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Reads the version resource (RT_VERSION) of a PE image, as version.dll does.
 */
public interface Version {

	Version INSTANCE = new Version() {
	};

	int RT_VERSION = 16;

	/** Size of the file's version resource; 0, with the last error set, where there is none. */
	default int GetFileVersionInfoSize(String fileName, IntByReference handle) {
		byte[] res = versionResource(fileName);
		return res == null ? 0 : res.length;
	}

	/** Copies up to len bytes of the file's version resource into data. */
	default boolean GetFileVersionInfo(String fileName, int handle, int len, Pointer data) {
		byte[] res = versionResource(fileName);
		if (res == null) {
			return false;
		}
		data.write(0, res, 0, Math.min(len, res.length));
		return true;
	}

	/**
	 * For the root block "\\": points buffer at the VS_FIXEDFILEINFO that follows
	 * the VS_VERSIONINFO header and its key, 32-bit aligned.
	 */
	default boolean VerQueryValue(Pointer block, String subBlock, PointerByReference buffer, IntByReference len) {
		int valueLength = block.getShort(2) & 0xffff;
		if (!"\\".equals(subBlock) || valueLength == 0) {
			return false;
		}
		int offset = 6;
		while (block.getShort(offset) != 0) {
			offset += 2;
		}
		buffer.setValue(block.share((offset + 2 + 3) & ~3));
		len.setValue(valueLength);
		return true;
	}

	private static byte[] versionResource(String fileName) {
		ByteBuffer b;
		try {
			b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(fileName))).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			return fail(Kernel32.ERROR_FILE_NOT_FOUND);
		}
		try {
			int pe = b.getInt(0x3c);
			if (b.getShort(0) != 0x5a4d || b.getInt(pe) != 0x4550) { // "MZ", "PE\0\0"
				return fail(Kernel32.ERROR_BAD_EXE_FORMAT);
			}
			int sections = b.getShort(pe + 6) & 0xffff;
			int optionalHeader = pe + 24;
			int sectionTable = optionalHeader + (b.getShort(pe + 20) & 0xffff);
			boolean pe32plus = b.getShort(optionalHeader) == 0x20b;
			int directories = b.getInt(optionalHeader + (pe32plus ? 108 : 92));
			int resourceRva = directories > 2 ? b.getInt(optionalHeader + (pe32plus ? 112 : 96) + 2 * 8) : 0;
			int rsrc = resourceRva == 0 ? -1 : offset(b, sectionTable, sections, resourceRva);
			int typeDir = rsrc < 0 ? -1 : entry(b, rsrc, rsrc, RT_VERSION);
			if (typeDir < 0) {
				return fail(Kernel32.ERROR_RESOURCE_TYPE_NOT_FOUND);
			}
			// below the type: the first name, then its first language
			int dataEntry = entry(b, rsrc, entry(b, rsrc, typeDir, -1), -1);
			byte[] res = new byte[b.getInt(dataEntry + 4)];
			b.get(offset(b, sectionTable, sections, b.getInt(dataEntry)), res);
			return res;
		} catch (IndexOutOfBoundsException e) {
			return fail(Kernel32.ERROR_BAD_EXE_FORMAT);
		}
	}

	private static byte[] fail(int error) {
		Kernel32Util.LAST_ERROR.set(error);
		return null;
	}

	/** File offset of a relative virtual address, through the section that holds it. */
	private static int offset(ByteBuffer b, int sectionTable, int sections, int rva) {
		for (int s = sectionTable; s < sectionTable + 40 * sections; s += 40) {
			int va = b.getInt(s + 12);
			if (rva >= va && rva < va + Math.max(b.getInt(s + 8), b.getInt(s + 16))) {
				return rva - va + b.getInt(s + 20);
			}
		}
		throw new IndexOutOfBoundsException("RVA " + rva + " lies in no section");
	}

	/**
	 * Offset of what an entry of a resource directory points at: the entry with
	 * the given id, or the first entry for -1; -1 where there is none.
	 */
	private static int entry(ByteBuffer b, int rsrc, int dir, int id) {
		int count = (b.getShort(dir + 12) & 0xffff) + (b.getShort(dir + 14) & 0xffff);
		for (int e = dir + 16; e < dir + 16 + 8 * count; e += 8) {
			if (id < 0 || b.getInt(e) == id) {
				return rsrc + (b.getInt(e + 4) & 0x7fffffff);
			}
		}
		return -1;
	}
}
