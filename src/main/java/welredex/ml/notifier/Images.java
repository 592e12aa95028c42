/*
 * Rebuilds small built-in icons from string literals. unpackImage treats each char as one byte,
 * gunzips the expected number of bytes, deserializes an int[] of pixels and wraps it in an AWT
 * image. It returns null on any failure.
 */
package welredex.ml.notifier;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

public final class Images{
//
// Unzips a serialized int[] of pixels and builds an image from it
//
    private static final Image unpackImage(int width,int height,int unpackedSize,char[][] code,int codeLength){
	int position = 0;
	byte byteStream[] = new byte[codeLength];
	// Only the low 8 bits of each char are kept. codeLength must equal the total char count across
	// all chunks, so the byte array is filled exactly.
	for(int i = 0;i<code.length;i++){
	    for(int j = 0;j<code[i].length;j+=1){
		byteStream[position] = (byte)code[i][j];
		position++;
	    }
	}
	try{
	    ByteArrayInputStream compressedIn = new ByteArrayInputStream(byteStream);
	    GZIPInputStream gzipIn = new GZIPInputStream(compressedIn);
	    int leftToRead = unpackedSize;
	    byte unpack[] = new byte[unpackedSize];
	    int offset = 0;
	    int read = 0;
	    // A read may return fewer bytes than requested, so the loop keeps filling from offset
	    // until unpackedSize bytes arrive or the stream ends. A short stream returns null.
	    while(leftToRead > 0 && read != -1){
		read = gzipIn.read(unpack,offset,leftToRead);
		leftToRead -= read;
		offset += read;
	    }
	    if(leftToRead != 0){
		return null;
	    }
	    ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(unpack);
	    ObjectInputStream in = new ObjectInputStream(byteArrayIn);
	    int[] pixels = (int[]) in.readObject();
	    MemoryImageSource source =
		new MemoryImageSource(width,height,pixels,0,width);
	    return Toolkit.getDefaultToolkit(). createImage(source);
	}
        catch(Exception e){
	    e.printStackTrace();
	}
	return null;
    }
    public static final Image getNotifier(){
	// A blank, fully transparent 16x16 placeholder.
	char code[] = ("\037\213\010\000\000\000\000\000\000\377[\363\226\201\265\264\210\201)\332\323wW\202Z\331\253MK\231\030\030*\012\030\030\030\031F\301(\030\005#\027\000\000\3341\006\261\033\004\000\000")
	.toCharArray();
	// The last argument must match the literal's char count.
	return unpackImage(16,16,1051,new char[][]{code},55);
    }
}
