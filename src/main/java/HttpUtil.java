/*
 * Performs small blocking HTTP exchanges and returns their results. request sends form data either
 * by POST or, in fast mode, by GET with the data appended as a query, and returns the reply as
 * text; prefetch reads a short reply and drops it; loadImage fetches a whole body and decodes it
 * as an Image. request and prefetch keep their connection and streams in static fields, so cancel,
 * called from another thread, can stop the read loop and close them. Because of that sharing, only
 * one such exchange can run at a time. Every failure, checked or not, is rethrown through
 * sneakyThrow, so callers must catch Exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Image;

public final class HttpUtil {
 /**
  * The connection of the running request or prefetch, or null when none is open; cancel and each
  * finally block close it and set it back to null.
  */
 private static HttpConnection connection = null;
 private static InputStream inputStream = null;
 private static OutputStream outputStream = null;
 /**
  * Tested by the read loops before each read. It is reset to false when each exchange starts, so a
  * cancel made before request begins has no lasting effect.
  */
 private static boolean cancelled = false;

 public static String request(String url, boolean preferGet, String postData) {
 try {
 cancelled = false;

 try {
 if (preferGet) {
 // The third argument asks for timeout exceptions.
 connection = (HttpConnection)Connector.open(url, Connector.READ, true);
 connection.setRequestMethod("GET");
 } else if (Midlet.fastMode) {
 connection = (HttpConnection)Connector.open(url + "?" + postData, Connector.READ, true);
 connection.setRequestMethod("GET");
 } else {
 // The POST branch opens read-write without timeout exceptions and writes postData in the platform
 // default encoding before the response stream is opened.
 connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false);
 connection.setRequestMethod("POST");
 connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
 outputStream = connection.openOutputStream();
 outputStream.write(postData.getBytes());
 outputStream.close();
 // Set to null right after closing so the finally block does not close it a second time.
 outputStream = null;
 }

 inputStream = connection.openInputStream();
 StringBuffer responseBuffer = new StringBuffer();
 int count = 0;
 int b;

 // Read until end of stream, an '@' terminator, the size limit or cancellation
 while(!cancelled && (b = inputStream.read()) != -1 && b != 64 && count++ <= 3500) {
 responseBuffer.append((char)b);
 }

 return responseBuffer.toString();
 } finally {
 if (inputStream != null) {
 inputStream.close();
 inputStream = null;
 }

 if (connection != null) {
 connection.close();
 connection = null;
 }

 if (outputStream != null) {
 outputStream.close();
 outputStream = null;
 }

 }
 } catch (Throwable t) {
 throw sneakyThrow(t);
 }
 }

 /**
  * Called from another thread to abort request or prefetch. The flag stops the read loop before
  * its next read, and the stream and connection are closed; any exception from closing is
  * swallowed.
  */
 public static void cancel() {
 try {
 cancelled = true;
 if (inputStream != null) {
 inputStream.close();
 inputStream = null;
 }

 if (connection != null) {
 connection.close();
 connection = null;
 }

 outputStream = null;
 connection = null;
 inputStream = null;
 } catch (Exception e) {
 }
 }

 /**
  * Returns null when the URL starts with neither "http:" nor "https:", when the status is not 200,
  * or when Content-Length is missing or not positive. It uses local connections, so cancel does
  * not reach it.
  */
 public static Image loadImage(String url) {
 try {
 if (url.startsWith("http:")) {
 HttpConnection httpConn = null;
 DataInputStream stream = null;
 try {
 httpConn = (HttpConnection)Connector.open(url);
 int responseCode = httpConn.getResponseCode();
 if (responseCode != HttpConnection.HTTP_OK) {
 return null;
 } else {
 // getLength gives -1 when the length is unknown, and the next test turns that into null. The body
 // must then supply exactly this many bytes.
 int length = (int)httpConn.getLength();
 httpConn.getType();
 if (length <= 0) {
 return null;
 } else {
 stream = httpConn.openDataInputStream();
 byte[] data = readBody(stream, length);
 return Image.createImage(data, 0, length);
 }
 }
 } finally {
 if (stream != null) {
 stream.close();
 }

 if (httpConn != null) {
 httpConn.close();
 }

 }
 } else if (url.startsWith("https:")) {
 HttpsConnection httpsConn = null;
 DataInputStream stream = null;
 try {
 httpsConn = (HttpsConnection)Connector.open(url);
 int httpsResponseCode = httpsConn.getResponseCode();
 if (httpsResponseCode != HttpConnection.HTTP_OK) {
 return null;
 } else {
 int length = (int)httpsConn.getLength();
 httpsConn.getType();
 if (length <= 0) {
 return null;
 } else {
 stream = httpsConn.openDataInputStream();
 byte[] data = readBody(stream, length);
 return Image.createImage(data, 0, length);
 }
 }
 } finally {
 if (stream != null) {
 stream.close();
 }

 if (httpsConn != null) {
 httpsConn.close();
 }

 }
 } else {
 return null;
 }
 } catch (Throwable t) {
 throw sneakyThrow(t);
 }
 }

 /**
  * Reads at most 102 bytes: 101 reads pass the count test, and the 102nd read ends the loop.
  * Nothing is returned, and the shared fields let cancel stop it.
  */
 public static void prefetch(String url) {
 try {
 cancelled = false;

 try {
 connection = (HttpConnection)Connector.open(url, Connector.READ, true);
 connection.setRequestMethod("GET");
 inputStream = connection.openInputStream();
 int bytesRead;
 int count = 0;

 // Consume a short response, stopping at an '@' terminator
 while(!cancelled && (bytesRead = inputStream.read()) != -1 && bytesRead != 64 && count++ <= 100) {
 }
 } finally {
 if (inputStream != null) {
 inputStream.close();
 inputStream = null;
 }

 if (connection != null) {
 connection.close();
 connection = null;
 }

 }
 } catch (Throwable t) {
 throw sneakyThrow(t);
 }
 }

 // Reads exactly length bytes, growing the buffer only as data actually arrives
 private static byte[] readBody(DataInputStream stream, int length) throws IOException {
 // For example, length 10000 gives a 4096-byte chunk; full reads arrive as 4096, 4096 and 1808
 // bytes. Short reads simply loop again with a smaller n.
 byte[] chunk = new byte[Math.min(length, 4096)];
 ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
 int remaining = length;
 while (remaining > 0) {
 int n = stream.read(chunk, 0, Math.min(chunk.length, remaining));
 if (n == -1) {
 // A stream that ends before length bytes makes loadImage fail with EOFException instead of
 // decoding a short array.
 throw new EOFException();
 }
 out.write(chunk, 0, n);
 remaining -= n;
 }
 return out.toByteArray();
 }

 // Rethrows any throwable without declaring it
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
 // T is inferred as RuntimeException at the call site, so no throws clause is needed; the cast is
 // unchecked and erased, so the original throwable propagates unchanged. The declared return type
 // lets callers write throw sneakyThrow(t), although the method never returns.
 throw (T) thrown;
 }
}
