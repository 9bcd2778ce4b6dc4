/**
 * MD5 digest of an object's string form, returned as lowercase hex.
 */
public final class StringEncoder {
 /**
  * The running digest state. Only the constructor feeds it, so a StringEncoder built with no
  * argument digests zero bytes.
  */
 private Md5Context context = new Md5Context();
 /**
  * Caches the padded context. update sets it to null, and digestHex rebuilds it when needed.
  */
 private Md5Context finalContext = null;
 /**
  * The first byte is 0x80 and the rest are zeros. Its 64 bytes cover the longest padding digestHex
  * asks for, 63 bytes at index 57.
  */
 private static byte[] PADDING = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

 public StringEncoder() {
 }

 /**
  * toString().getBytes() uses the platform default charset, so non-ASCII text can produce
  * different digests on different devices.
  */
 public StringEncoder(Object input) {
 this();
 String inputString = input.toString();
 byte[] bytes = null;

 try {
 bytes = inputString.getBytes();
 } catch (Exception e) {
 }

 this.update(this.context, bytes, 0, bytes.length);
 }

 /**
  * >>> fills with zeros, so bits shifted out on the left come back on the right; for example,
  * rotateLeft(0x80000000, 1) is 1.
  */
 private static int rotateLeft(int value, int shift) {
 return value << shift | value >>> 32 - shift;
 }

 /**
  * Adds the two values as longs and keeps the low 32 bits, which gives the same bits as int
  * addition modulo 2^32.
  */
 private static int addUnsigned(int a, int b) {
 long result = (long)a & 4294967295L;
 result += (long)b & 4294967295L;
 return (int)result;
 }

 private int addRound(int a, int b, int c, int d) {
 return addUnsigned(addUnsigned(addUnsigned(a, b), c), d);
 }

 /**
  * Round-one step: F takes each bit from c where b is set and from d elsewhere, and the result is
  * b + ((a + F + x + ac) rotated left by s). gg, hh and ii differ only in their mixing function.
  */
 private int ff(int a, int b, int c, int d, int x, int s, int ac) {
 a = this.addRound(a, b & c | ~b & d, x, ac);
 return addUnsigned(rotateLeft(a, s), b);
 }

 private int gg(int a, int b, int c, int d, int x, int s, int ac) {
 a = this.addRound(a, b & d | c & ~d, x, ac);
 return addUnsigned(rotateLeft(a, s), b);
 }

 private int hh(int a, int b, int c, int d, int x, int s, int ac) {
 a = this.addRound(a, b ^ c ^ d, x, ac);
 return addUnsigned(rotateLeft(a, s), b);
 }

 private int ii(int a, int b, int c, int d, int x, int s, int ac) {
 a = this.addRound(a, c ^ (b | ~d), x, ac);
 return addUnsigned(rotateLeft(a, s), b);
 }

 /**
  * Needs 64 bytes starting at offset, and folds that one block into context.state.
  */
 private void transformBlock(Md5Context context, byte[] block, int offset) {
 int a = context.state[0];
 int b = context.state[1];
 int c = context.state[2];
 int d = context.state[3];
 int[] x = new int[16];
 int resultIdx = 0;

 for(int i = 0; i < 64; i += 4) {
 // Builds little-endian words: bytes 01 02 03 04 give 0x04030201. The & 255 stops negative bytes
 // from sign-extending.
 x[resultIdx++] = block[i + offset] & 255 | (block[i + 1 + offset] & 255) << 8 | (block[i + 2 + offset] & 255) << 16 | (block[i + 3 + offset] & 255) << 24;
 }

 a = this.ff(a, b, c, d, x[0], 7, -680876936);
 d = this.ff(d, a, b, c, x[1], 12, -389564586);
 c = this.ff(c, d, a, b, x[2], 17, 606105819);
 b = this.ff(b, c, d, a, x[3], 22, -1044525330);
 a = this.ff(a, b, c, d, x[4], 7, -176418897);
 d = this.ff(d, a, b, c, x[5], 12, 1200080426);
 c = this.ff(c, d, a, b, x[6], 17, -1473231341);
 b = this.ff(b, c, d, a, x[7], 22, -45705983);
 a = this.ff(a, b, c, d, x[8], 7, 1770035416);
 d = this.ff(d, a, b, c, x[9], 12, -1958414417);
 c = this.ff(c, d, a, b, x[10], 17, -42063);
 b = this.ff(b, c, d, a, x[11], 22, -1990404162);
 a = this.ff(a, b, c, d, x[12], 7, 1804603682);
 d = this.ff(d, a, b, c, x[13], 12, -40341101);
 c = this.ff(c, d, a, b, x[14], 17, -1502002290);
 b = this.ff(b, c, d, a, x[15], 22, 1236535329);
 a = this.gg(a, b, c, d, x[1], 5, -165796510);
 d = this.gg(d, a, b, c, x[6], 9, -1069501632);
 c = this.gg(c, d, a, b, x[11], 14, 643717713);
 b = this.gg(b, c, d, a, x[0], 20, -373897302);
 a = this.gg(a, b, c, d, x[5], 5, -701558691);
 d = this.gg(d, a, b, c, x[10], 9, 38016083);
 c = this.gg(c, d, a, b, x[15], 14, -660478335);
 b = this.gg(b, c, d, a, x[4], 20, -405537848);
 a = this.gg(a, b, c, d, x[9], 5, 568446438);
 d = this.gg(d, a, b, c, x[14], 9, -1019803690);
 c = this.gg(c, d, a, b, x[3], 14, -187363961);
 b = this.gg(b, c, d, a, x[8], 20, 1163531501);
 a = this.gg(a, b, c, d, x[13], 5, -1444681467);
 d = this.gg(d, a, b, c, x[2], 9, -51403784);
 c = this.gg(c, d, a, b, x[7], 14, 1735328473);
 b = this.gg(b, c, d, a, x[12], 20, -1926607734);
 a = this.hh(a, b, c, d, x[5], 4, -378558);
 d = this.hh(d, a, b, c, x[8], 11, -2022574463);
 c = this.hh(c, d, a, b, x[11], 16, 1839030562);
 b = this.hh(b, c, d, a, x[14], 23, -35309556);
 a = this.hh(a, b, c, d, x[1], 4, -1530992060);
 d = this.hh(d, a, b, c, x[4], 11, 1272893353);
 c = this.hh(c, d, a, b, x[7], 16, -155497632);
 b = this.hh(b, c, d, a, x[10], 23, -1094730640);
 a = this.hh(a, b, c, d, x[13], 4, 681279174);
 d = this.hh(d, a, b, c, x[0], 11, -358537222);
 c = this.hh(c, d, a, b, x[3], 16, -722521979);
 b = this.hh(b, c, d, a, x[6], 23, 76029189);
 a = this.hh(a, b, c, d, x[9], 4, -640364487);
 d = this.hh(d, a, b, c, x[12], 11, -421815835);
 c = this.hh(c, d, a, b, x[15], 16, 530742520);
 b = this.hh(b, c, d, a, x[2], 23, -995338651);
 a = this.ii(a, b, c, d, x[0], 6, -198630844);
 d = this.ii(d, a, b, c, x[7], 10, 1126891415);
 c = this.ii(c, d, a, b, x[14], 15, -1416354905);
 b = this.ii(b, c, d, a, x[5], 21, -57434055);
 a = this.ii(a, b, c, d, x[12], 6, 1700485571);
 d = this.ii(d, a, b, c, x[3], 10, -1894986606);
 c = this.ii(c, d, a, b, x[10], 15, -1051523);
 b = this.ii(b, c, d, a, x[1], 21, -2054922799);
 a = this.ii(a, b, c, d, x[8], 6, 1873313359);
 d = this.ii(d, a, b, c, x[15], 10, -30611744);
 c = this.ii(c, d, a, b, x[6], 15, -1560198380);
 b = this.ii(b, c, d, a, x[13], 21, 1309151649);
 a = this.ii(a, b, c, d, x[4], 6, -145523070);
 d = this.ii(d, a, b, c, x[11], 10, -1120210379);
 c = this.ii(c, d, a, b, x[2], 15, 718787259);
 b = this.ii(b, c, d, a, x[9], 21, -343485551);
 // Feed-forward step: the block result is added to the previous state, wrapping modulo 2^32.
 context.state[0] += a;
 context.state[1] += b;
 context.state[2] += c;
 context.state[3] += d;
 }

 /**
  * Appends bytes to a context's 64-byte buffer and transforms each block as it fills. A len larger
  * than input.length is clamped to it.
  */
 private void update(Md5Context context, byte[] input, int offset, int len) {
 this.finalContext = null;
 int inputLen;
 if (len > input.length) {
 inputLen = input.length;
 } else {
 inputLen = len;
 }

 // The number of bytes already buffered, found as the bit count divided by 8, modulo 64.
 int count = context.count[0] >>> 3 & 63;
 // count[0] holds the low 32 bits of the total bit length and count[1] the high bits. count[1] is
 // incremented when the new low word compares below the bits just added, and it also takes
 // inputLen >>> 29, the bits lost from inputLen << 3.
 context.count[0] += inputLen << 3;
 if (context.count[0] < inputLen << 3) {
 ++context.count[1];
 }

 context.count[1] += inputLen >>> 29;
 int partLen = 64 - count;
 int idx;
 // For example, with 60 bytes buffered and 10 new, partLen 4 fills the buffer, the buffer is
 // transformed, and bytes 4..9 go to buffer[0..5]. With 0 buffered and 130 new, bytes 0..63 pass
 // through the buffer, 64..127 are transformed in place, and 128..129 stay buffered.
 if (inputLen >= partLen) {
 for(idx = 0; idx < partLen; ++idx) {
 context.buffer[idx + count] = input[idx];
 }

 this.transformBlock(context, context.buffer, 0);

 for(idx = partLen; idx + 63 < inputLen; idx += 64) {
 this.transformBlock(context, input, idx);
 }

 count = 0;
 } else {
 idx = 0;
 }

 if (idx < inputLen) {
 for(partLen = idx; idx < inputLen; ++idx) {
 context.buffer[count + idx - partLen] = input[idx];
 }
 }

 }

 /**
  * len must be a multiple of 4. Words are written little-endian, so 8 gives the two count words
  * and 16 gives the four state words.
  */
 private static byte[] wordsToBytes(int[] in, int len) {
 byte[] bytes = new byte[len];
 int j = 0;

 for(int i = 0; i < len; i += 4) {
 bytes[i] = (byte)in[j];
 bytes[i + 1] = (byte)(in[j] >>> 8);
 bytes[i + 2] = (byte)(in[j] >>> 16);
 bytes[i + 3] = (byte)(in[j] >>> 24);
 ++j;
 }

 return bytes;
 }

 public final String digestHex() {
 if (this.finalContext == null) {
 Md5Context workingContext = new Md5Context(this.context);
 // The length bytes are taken before padding, because the padding's own update calls advance
 // count.
 byte[] bits = wordsToBytes(workingContext.count, 8);
 int index = workingContext.count[0] >>> 3 & 63;
 // Padding brings the buffered length to 56 modulo 64 so that the 8 length bytes end a block.
 // Index 20 gives 36 bytes, index 56 gives 64, and index 60 gives 60, for two blocks in all.
 int padLen = index < 56 ? 56 - index : 120 - index;
 this.update(workingContext, PADDING, 0, padLen);
 this.update(workingContext, bits, 0, 8);
 this.finalContext = workingContext;
 }

 byte[] digestBytes = wordsToBytes(this.finalContext.state, 16);
 StringBuffer output = new StringBuffer(digestBytes.length << 1);

 for(int i = 0; i < digestBytes.length; ++i) {
 // The leading zero keeps every byte at two characters, for example 0x0a becomes "0a", so the
 // result is always 32 characters long.
 if ((digestBytes[i] & 255) < 16) {
 output.append("0");
 }

 output.append(Long.toString((long)digestBytes[i] & 255L, 16));
 }

 return output.toString();
 }
}
