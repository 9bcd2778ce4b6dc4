/**
 * Holds the working state of an MD5 digest: a 64-byte block buffer, a bit count split into two
 * ints, and four state words.
 */
final class Md5Context {
	
    byte[] buffer;              // input buffer 
    int[] count;                // number of bits, modulo 2^64 
    int[] state;        		// digest state 
    
    /**
	 * Empty constructor.
	 */
    
    public Md5Context() {
        this.buffer = new byte[64];
        this.count = new int[2];
    	this.state = new int[4];
    	// These are the MD5 initial chaining values, written as signed ints.
    	this.state[0] = 1732584193;
		this.state[1] = -271733879;
		this.state[2] = -1732584194;
		this.state[3] = 271733878;
		this.count[0] = this.count[1] = 0;
    }
    
    /**
     * A copy constructor.
     * 
     * @param original the original object
     */
    
    public Md5Context(final Md5Context original) {
    	// Allocates the arrays first, so the copies below fill separate arrays instead of sharing
    	// them with the original.
    	this();
    	for (int i=0; i<this.buffer.length; ++i) this.buffer[i] = original.buffer[i];
    	for (int i=0; i<this.state.length; ++i) this.state[i] = original.state[i];
    	for (int i=0; i<this.count.length; ++i) this.count[i] = original.count[i];
    }
}
