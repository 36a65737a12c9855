/*
 * Converts between binary signature bytes and a native Fingerprint after checking that the native
 * library reports the expected version. One constructor decodes a ByteBuffer into a new
 * Fingerprint, the other wraps an existing one, and data() encodes the held fingerprint back to
 * bytes.
 */
package com.nortaren.ears.xtr;

import java.nio.ByteBuffer;

public class Signature {
	private static native long SignatureGetFingerprintJNI(ByteBuffer signature);
	private static native ByteBuffer SignatureGetDataJNI(long fingerprint);
	private static native String VersionJNI();
	
	private static final String version = "2.0.2";
	
	private final Fingerprint fp;
	
	/**
	 * Load a binary signature into a fingerprint.<br>
	 * 
	 * @param signature binary signature data
	 * 
	 */
	public Signature(ByteBuffer signature) {
		synchronized (this) {
			if(!VersionJNI().equals(version))
				throw new RuntimeException("Extractor version mismatch between native library and java wrapper (" + VersionJNI() + "/" + version + ")");
		
			// The new Fingerprint owns the returned native reference; a zero reference makes
			// assertReference throw.
			fp = new Fingerprint(SignatureGetFingerprintJNI(signature));
			assertReference();
		}
	}
	
	public Signature(Fingerprint fingerprint) {
		synchronized (this) {
			if(!VersionJNI().equals(version))
				throw new RuntimeException("Extractor version mismatch between native library and java wrapper (" + VersionJNI() + "/" + version + ")");
		
			// The caller's Fingerprint is shared, not copied, so a later destroy() or move() on it
			// makes data() throw.
			fp = fingerprint;
			assertReference();
		}
	}
	
	private void assertReference() {
		if(fp == null || fp.getReference() ==0) {
			throw new RuntimeException("Invalid reference. <init> failed or destroy() already called?");
		}
	}
	
	public Fingerprint getFingerprint() {
		return fp;
	}
	
	/**
	 * Signature of a fingerprint
	 */
	public ByteBuffer data() {
		assertReference();
		synchronized (this) {
			return SignatureGetDataJNI(fp.getReference());
		}
	}
}
