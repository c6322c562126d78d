package de.raldavia.file;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities for {@link File}
 */
public class FileUtil {
  /**
   * Generates unique file by adding increasing number to name.
   * 
   * @param file  file to be mapped to unique file
   * @return unique file instance
   */
  public static File getUniqueFile(File file) {
    String outputPath = file.getParent();
    
    String namePart = getNamePart(file);
    String suffix = getSuffix(file);
    int cnt = 1;
    File outFile = new File(outputPath, namePart + suffix);
    while (outFile.exists()) {
      outFile = new File(outputPath, namePart + "-" + (cnt++) + suffix);
    }
    return outFile;
  }
  
  /**
   * Adds date as suffix to file-name
   * @return new file
   */
  public static File addDate(File file, Date date) {
    return new File(file.getParent(), 
        getNamePart(file) + "-" + new SimpleDateFormat("yyyyMMdd").format(date) + getSuffix(file));
  }
  
  private static String getNamePart(File file) {
    int dot = file.getName().lastIndexOf('.');
    if (dot < 0) {
      return file.getName();
    }
    return file.getName().substring(0, dot);
  }

  private static String getSuffix(File file) {
    int dot = file.getName().lastIndexOf('.');
    if (dot < 0) {
      return "";
    }
    return file.getName().substring(dot);
  }
}
