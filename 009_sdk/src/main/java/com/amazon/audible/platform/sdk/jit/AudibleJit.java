package com.amazon.audible.platform.sdk.jit;

public interface AudibleJit {

    /**
     * Is Just In Time enabled on this device or not.
     * 
     * @return True if JIT is enabled, False otherwise.
     */
    boolean isJitEnabled();
}
