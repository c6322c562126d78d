/*
 * Turns a byte array into uuencoded text: a header line, then lines of up to 45 input bytes, each
 * led by a length character and carrying four printable characters per three bytes, then an end
 * marker. Header and line breaks go through a PrintStream over the same buffer that encodeAtom
 * writes to directly.
 */
package de.raldavia.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Uuencoder adapter
 */
public class UUEncoder {
  private PrintStream p;

  
  /**
   * Encodes raw bytes to UUEncode string
   * 
   * @param input source bytes
   * @return encoded bytes
   */
  public String encode(byte[] input) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ByteArrayInputStream bis = new ByteArrayInputStream(input);
    String res = null;
    try {

      int atomBytes = 3;
      int lineBytes = 45;

      byte[] b= new byte[lineBytes];

      p = new PrintStream(bos);
      p.print("begin 644 ");
      p.println("encoder.buf");
      // Flushing before the raw writes keeps the header ahead of the encoded bytes.
      p.flush();
      while (true) {
        int j = readFully(bis, b);

        if (j==0) {
          break;
        }

        // line length character
        bos.write((j&0x3f)+32);

        for (int i=0;i<j;i+=atomBytes) {
          if (i+atomBytes<=j) {
            encodeAtom(bos, b, i, atomBytes);
          } else {
            // A short last atom still yields four characters.
            encodeAtom(bos, b, i, j-i);
          }
        }

        p.println();
        // A line shorter than 45 bytes means the input is used up, so 4 input bytes give one line.
        if (j < lineBytes) {
          break;
        }
      }
      p.println(" \nend");
      p.flush();

      res = bos.toString("8859_1");
    } catch (Exception e) {
      throw new RuntimeException(e);
    } 
    
    return res;
  }

  private int readFully(InputStream is, byte[] b) throws IOException {
    for (int i=0; i < b.length; ++i) {
      int j = is.read();

      // Returns the count read so far, below b.length only at end of stream.
      if (j == -1) {
        return i;
      }

      b[i] = (byte) j;
    }
    return b.length;
  }

  private void encodeAtom(OutputStream os, byte[] b, int offset, int byteCnt) throws IOException {
    int b0, b1=1, b2=1;

    b0 = b[offset];

    if (byteCnt>1) {
      b1 = b[offset+1];
    }

    if (byteCnt>2) {
      b2 = b[offset+2];
    }

    // The masks drop the sign extension of the byte values, so byte 0xFF gives c0 = 63, written as
    // 95.
    int c0 = ((b0>>>2)&0x3f);
    int c1 = (((b0<<4)&0x30)|(((b1>>>4)&0xf)));
    int c2 = (((b1<<2)&0x3c)|(((b2>>>6)&0x3)));
    int c3 = (b2 & 0x3f);

    os.write(c0+32);
    os.write(c1+32);
    os.write(c2+32);
    os.write(c3+32);
  }  
}
