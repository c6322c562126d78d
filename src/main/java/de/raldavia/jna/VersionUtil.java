package de.raldavia.jna;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.colllib.util.CollectionUtil;
import org.colllib.util.StringUtil;

/**
 * Helper functions to read file-version infos
 *
 */
public class VersionUtil {
  /**
   * Get file version (FILE-VERSION output of version resource)
   * @param p path of the file
   * @return formatted file-version, or the system error message if no version info is available
   */
  public static String getFileVersion(Path p) {
    // A size of 0 means there is no version resource or the call failed. The error code is read
    // right after, before any other native call can replace it.
    int versionlength = Version.INSTANCE.GetFileVersionInfoSize(p.toString(), new IntByReference());
    if (versionlength == 0) {
      int lastError = Kernel32.INSTANCE.GetLastError();
      return Kernel32Util.formatMessageFromLastErrorCode(lastError);
    }

    // The buffer is sized from the length reported above, so it holds the whole version resource.
    Pointer lpData = new Memory(versionlength);
    Version.INSTANCE.GetFileVersionInfo(p.toString(), 0, versionlength, lpData);
    PointerByReference lplpBuffer = new PointerByReference();
    // The root block "\\" yields a pointer into lpData at the fixed-info structure.
    Version.INSTANCE.VerQueryValue(lpData, "\\", lplpBuffer, 
        new IntByReference());
    // The structure is laid over existing native memory. read() then copies it into the Java
    // fields.
    VS_FIXEDFILEINFO lplpBufStructure = new VS_FIXEDFILEINFO(lplpBuffer.getValue());
    lplpBufStructure.read();
    Integer[] rtnData = new Integer[4];
    // Each MS/LS word carries two 16-bit parts. For example, dwFileVersionMS 0x00010002 gives 1
    // and 2, and LS 0x00030004 gives 3 and 4.
    rtnData[0] = lplpBufStructure.dwFileVersionMS >> 16;
    rtnData[1] = lplpBufStructure.dwFileVersionMS & 0xffff;
    rtnData[2] = lplpBufStructure.dwFileVersionLS >> 16;
    rtnData[3] = lplpBufStructure.dwFileVersionLS & 0xffff;
    
    return StringUtil.asString(CollectionUtil.iterableArray(rtnData), ".");
  }

  /**
   * Get product version
   * @param p path of the file
   * @return formatted product version, or the system error message if no version info is available
   */
  public static String getProductVersion(Path p) {
    int versionlength = Version.INSTANCE.GetFileVersionInfoSize(p.toString(), new IntByReference());
    if (versionlength == 0) {
      int lastError = Kernel32.INSTANCE.GetLastError();
      return Kernel32Util.formatMessageFromLastErrorCode(lastError);
    }

    Pointer lpData = new Memory(versionlength);
    Version.INSTANCE.GetFileVersionInfo(p.toString(), 0, versionlength, lpData);
    PointerByReference lplpBuffer = new PointerByReference();
    Version.INSTANCE.VerQueryValue(lpData, "\\", lplpBuffer,
        new IntByReference());
    VS_FIXEDFILEINFO lplpBufStructure = new VS_FIXEDFILEINFO(lplpBuffer.getValue());
    lplpBufStructure.read();
    Integer[] rtnData = new Integer[4];
    rtnData[0] = lplpBufStructure.dwProductVersionMS >> 16;
    rtnData[1] = lplpBufStructure.dwProductVersionMS & 0xffff;
    rtnData[2] = lplpBufStructure.dwProductVersionLS >> 16;
    rtnData[3] = lplpBufStructure.dwProductVersionLS & 0xffff;

    return StringUtil.asString(CollectionUtil.iterableArray(rtnData), ".");
  }

  /**
   * Structure for mapping fixed-version
   *
   */
  public static class VS_FIXEDFILEINFO extends Structure {
    /** value of VS_FFI_SIGNATURE */
    public int dwSignature;
    /** binary version number */
    public int dwStrucVersion;
    public int dwFileVersionMS;
    public int dwFileVersionLS;
    public int dwProductVersionMS;
    public int dwProductVersionLS;
    public int dwFileFlagsMask;
    public int dwFileFlags;
    public int dwFileOS;
    public int dwFileType;
    public int dwFileSubtype;
    public int dwFileDateMS;
    public int dwFileDateLS;

    /**
     * Constructor with field setting
     * @param p pointer to current buffer
     */
    public VS_FIXEDFILEINFO(Pointer p) {
      // This maps onto the given pointer instead of allocating new memory.
      super(p);
    }

    @Override
    protected List<String> getFieldOrder() {
      // JNA computes field offsets from this order. It must follow the native layout, or the
      // values are read from the wrong offsets.
      return Arrays.asList(new String[] {
          "dwSignature",
          "dwStrucVersion",
          "dwFileVersionMS",
          "dwFileVersionLS",
          "dwProductVersionMS",
          "dwProductVersionLS",
          "dwFileFlagsMask",
          "dwFileFlags",
          "dwFileOS",
          "dwFileType",
          "dwFileSubtype",
          "dwFileDateMS",
          "dwFileDateLS"
      });
    }
  }
}
