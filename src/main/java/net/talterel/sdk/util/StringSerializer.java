/*
 * Turns an object into a printable ASCII string using Java serialization, and back again.
 * Serialized bytes from 32 to 126 are kept as characters, except '[' and ']'. Every other byte is
 * written as '[' plus two uppercase hex digits plus ']'. For example, byte 0x0A becomes "[0A]" and
 * ']' becomes "[5D]". deserialize reverses this, rebuilds the byte stream and reads one object
 * from it.
 */
package net.talterel.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class StringSerializer {
	
	private final static char E = ']';
	
	private final static char S = '[';
	
    public static Object deserialize(String serialized)
        throws ClassNotFoundException
    {
        try {
        
        	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
            	
            	final int length = serialized.length();
                for (int i = 0; i < length; i++) {
                	
                    final char ch = serialized.charAt(i);
                    if (ch == S) {
                        // Reads the two hex digits after '['. Adding 3 moves past those digits,
                        // and the loop's own increment then skips the closing ']'.
                        final int n = Integer.parseInt(
                                serialized.substring(i + 1, i + 3), 16);
                        bytes.write(n);
                        i += 3;
                        continue;
                    }
                    // Any character that isn't part of an escape is written as one byte (its low 8
                    // bits).
                    bytes.write(ch);
                }
            }
            finally {
                bytes.close();
            }
            
            final ObjectInputStream stream = new ObjectInputStream(
                    new ByteArrayInputStream(bytes.toByteArray()));
            try {
                return stream.readObject();
            }
            finally {
                stream.close();
            }
            
        } catch (IOException ex) {
            // I/O failures become unchecked RuntimeExceptions, while ClassNotFoundException
            // reaches the caller unchanged.
            throw new RuntimeException(ex.toString());
        }
    }
    
    public static String serialize(Object object) {

    	final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream data = new ObjectOutputStream(stream);
            try {
                data.writeObject(object);
            }
            finally {
                data.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        
        final byte[] buf = stream.toByteArray();
        
        final StringBuffer sb = new StringBuffer();        
        for (int i = 0; i < buf.length; ++i) {
        	
            // Masking turns the signed byte into 0 to 255, so bytes of 0x80 and above are escaped
            // rather than cast to odd characters.
            final int b = buf[i] & 255; 
            if (b < 32 || b > 126 || b == S || b == E) {
            	
                sb.append(S);
                sb.append(toHexString(buf[i]));
                sb.append(E);
            } else {
            	
                sb.append((char)b);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Writes the high nibble, then the low one, both in uppercase. Masking with 15 makes negative
     * bytes work: -1, which is 0xFF, gives "FF".
     */
    private static String toHexString(final byte arrayEntry) {

        final char[] hexDigits = {
                "0123456789ABCDEF".charAt((arrayEntry >> 4) & 15),
                "0123456789ABCDEF".charAt(arrayEntry & 15)};
        return new String(hexDigits);
    }
}
