package com.nortaren.ears.xtr;

import com.nortaren.ears.common.LicenseException;

/**
 * Java wrapper that owns one native extractor handle. A reference of 0 means the handle was never
 * created or has already been released.
 */
public class Extractor {
	private static native long ExtractorCreateJNI(int samplerate, int channels);
	private static native int  ExtractorResetJNI(long reference);
	private static native int  ExtractorAssignJNI(long reference, long fingerprint);
	private static native int  ExtractorGranularityJNI(long reference);
	private static native int  ExtractorPushJNI(long reference, short[] input);
	private static native void ExtractorDestroyJNI(long reference);
	private static native String VersionJNI();
	
	private static final String version = "2.0.1";
	
	private long reference;
	
	/**
	 * Create an extractor.<br>
	 * 
	 * @param samplerate sample rate in Hz
	 * @param channels number of channels (mono = 1, stereo = 2)
	 */
	public Extractor(int samplerate, int channels) throws LicenseException {
		synchronized (this) {
			// The native library's version string must equal the wrapper constant exactly. This is
			// a plain string comparison, so "2.0.1" against "2.0.10" also fails.
			if(!VersionJNI().equals(version))
				throw new RuntimeException("Extractor version mismatch between native library and java wrapper (" + VersionJNI() + "/" + version + ")");
		
			reference = ExtractorCreateJNI(samplerate, channels);
			// A zero handle from native creation throws here, so a constructed extractor always
			// starts with a non-zero reference.
			assertReference();
		}
	}
	
	private void assertReference() {
		if(reference ==0) {
			throw new RuntimeException("Invalid reference. <init> failed or destroy() already called?");
		}
	}
	
	/**
	 * Reset an extractor.<br>
	 * 
	 * @return native result code
	 */
	public int reset() {
		assertReference();
		synchronized (this) {
			return ExtractorResetJNI(reference);
		}
	}
	
	/**
	 * Assign a fingerprint to an extractor.<br>
	 * 
	 * @return native result code
	 */
	public int assign(Fingerprint fingerprint) {
		assertReference();
		synchronized (this) {
			return ExtractorAssignJNI(reference, fingerprint.getReference());
		}
	}
	
	/**
	 * Extractor granularity in frames.<br>
	 * 
	 * @return number of frames
	 */
	public int granularity() {
		assertReference();
		synchronized (this) {
			return ExtractorGranularityJNI(reference);
		}
	}
	
	/**
	 * Pass data to the extractor.<br>
	 * 
	 * @param input array containing input signal
	 * @return native result of the push
	 */
	public int push(short[] input) throws LicenseException {
		assertReference();
		synchronized (this) {
			return ExtractorPushJNI(reference, input);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// destroy skips an already released handle, so an explicit destroy followed by
		// finalization frees the native extractor once.
		destroy(this);
		super.finalize();
	}
	
	public static void destroy(Extractor extractor) {
		synchronized (extractor) {
			// Checking for zero and then clearing under the object's lock makes repeated destroy
			// calls harmless. Later method calls then fail in assertReference.
			if(extractor.reference != 0) {
				ExtractorDestroyJNI(extractor.reference);
				extractor.reference = 0;
			}
		}
	}
	
	public static String version() {
		return version;
	}
}
