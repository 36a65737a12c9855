package com.nortaren.ears.xtr;

/**
 * Owns one native fingerprint handle. A reference of 0 means this object holds no native
 * fingerprint.
 */
public final class Fingerprint {
	private static native long FingerprintCreateJNI(String id, int duration);
	private static native int  FingerprintResetJNI(long reference);
	private static native long FingerprintCloneJNI(long reference);
	private static native long FingerprintAppendFramesJNI(long thiz, long fprint, long skip, long frames);
	private static native boolean FingerprintFullJNI(long reference);
	private static native String FingerprintComputeIdJNI(long reference);
	private static native String FingerprintIdJNI(long reference);
	private static native String FingerprintIdJNI(long reference, String id);
	private static native String FingerprintIdFromContentJNI(long reference);
	private static native long FingerprintTimestampJNI(long reference);
	private static native int  FingerprintDurationJNI(long reference);
	private static native void FingerprintDestroyJNI(long reference);
	private static native long FingerprintCapacityJNI(long reference);
	private static native long FingerprintGetCurrentFramesJNI(long reference);
	private static native void FingerprintSetTimestamp(long reference, long timestamp);
	private static native long FingerprintGetTimestamp(long reference);
	private static native String VersionJNI();
	
	private static final String version = "3.1.0";
	
	private long reference;
	
	/**
	 * Create a fingerprint.<br>
	 * 
	 * @param id user provided identifier of fingerprint
	 * @param duration_ms duration in milliseconds
	 * 
	 */
	public Fingerprint(String id, int duration_ms) {
		synchronized (this) {
			// Each wrapper class checks its own native version string. Here it must be "3.1.0",
			// not the extractor's "2.0.1".
			if(!VersionJNI().equals(version))
				throw new RuntimeException("Extractor version mismatch between native library and java wrapper (" + VersionJNI() + "/" + version + ")");
		
			reference = FingerprintCreateJNI(id, duration_ms);
			assertReference();
		}
	}
	
	private void assertReference() {
		if(reference ==0) {
			throw new RuntimeException("Invalid reference. <init> failed or destroy() already called?");
		}
	}
	
	public Fingerprint(Fingerprint that) {
		// The native clone yields a separate handle owned by the new object. This path skips both
		// the version check and the zero check.
		this(FingerprintCloneJNI(that.reference));
	}
	
	/**
	 * Adopts the handle as given, with no version or zero check. From then on, destroy and
	 * finalize free it unless move() is called first.
	 */
	protected Fingerprint(long reference) {
		this.reference = reference;
	}
	
	public long getReference() {
		return reference;
	}
	
	/**
	 * Releases ownership of the native reference to the caller.
	 */
	public long move() {
		// After clearing, destroy and finalize no longer free the handle, so the caller must
		// release it. Later checked calls on this object throw.
		long r = reference;
		reference = 0;
		return r;
	}
	
	/**
	 * Reset a fingerprint.<br>
	 * 
	 * @return native result code
	 */
	public int reset() {
		assertReference();
		synchronized (this) {
			return FingerprintResetJNI(reference);
		}
	}

	public long appendFrames(Fingerprint fingerprint, long skip, long frames) {
		// Reads the other fingerprint's handle directly. It must still hold a live reference, and
		// skip and frames reach the native code unchanged.
		return FingerprintAppendFramesJNI(reference, fingerprint.reference, skip, frames);
	}
	
	/**
	 * Is fingerprint full ?.
	 * 
	 * @return true if full, false otherwise
	 */
	public boolean full() {
		assertReference();
		synchronized (this) {
			return FingerprintFullJNI(reference);
		}
	}
	
	/**
	 * Compute fingerprint id from audio content.<br>
	 * @return the computed id
	 */
	public String computeId() {
		assertReference();
		synchronized (this) {
			return FingerprintComputeIdJNI(reference);
		}
	}
	
	/**
	 * @return the current id of the fingerprint
	 */
	public String id() {
		assertReference();
		synchronized (this) {
			return FingerprintIdJNI(reference);
		}
	}
	
	/**
	 * Set the id of the fingerprint.<br>
	 * 
	 * @param id new id to be assigned to the fingerprint.
	 * @return the id returned by the native library
	 */
	public String id(String id) {
		assertReference();
		synchronized (this) {
			return FingerprintIdJNI(reference ,id);
		}
	}
	
	/**
	 * Unlike computeId, the result is only returned, as given by the native call.
	 */
	public String idFromContent() {
		assertReference();
		synchronized (this) {
			return FingerprintIdFromContentJNI(reference);
		}
	}
	
	/**
	 * Fingerprint timestamp.<br>
	 * 
	 * @return the timestamp
	 */
	public long timestamp() {
		assertReference();
		synchronized (this) {
			return FingerprintTimestampJNI(reference);
		}
	}
	
	/**
	 * Total duration in ms
	 * 
	 * @return the duration
	 */
	public int duration() {
		assertReference();
		synchronized (this) {
			return FingerprintDurationJNI(reference);
		}
	}
	
	/**
	 * Capacity of the fingerprint.
	 * 
	 * @return the capacity
	 */
	public long capacity() {
		assertReference();
		synchronized (this) {
			return FingerprintCapacityJNI(reference);			
		}
	}
	
	/**
	 * Returns the number of frames that are currently in the fingerprint.<br>
	 * 
	 * @return number of current frames
	 */
	public long getCurrentFrames() {
		assertReference();
		synchronized (this) {
			return FingerprintGetCurrentFramesJNI(reference);			
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroy(this);
		super.finalize();
	}
	
	public void setTimestamp(long timestamp) {
		assertReference();
		synchronized (this) {
			FingerprintSetTimestamp(reference, timestamp);
		}
	}

	public long getTimestamp() {
		assertReference();
		synchronized (this) {
			return FingerprintGetTimestamp(reference);
		}
	}
	
	/**
	 * Destroy is idempotent: the handle is freed once and then set to 0 under the object's lock.
	 */
	public static void destroy(Fingerprint fingerprint) {
		synchronized (fingerprint) {
			if(fingerprint.reference != 0) {
				FingerprintDestroyJNI(fingerprint.reference);
				fingerprint.reference = 0;
			}
		}
	}
	
	public static String version() {
		return version;
	}
}
