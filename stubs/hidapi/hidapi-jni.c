/*
 * Stand-in for the native part of the javahidapi library (libhidapi-jni), not the real one.
 *
 * ThinClient loads "hidapi-jni" with System.loadLibrary before it uses any USB class. The
 * stand-in classes in stubs/hidapi do their work in Java, so this library holds no code: the
 * build compiles it into target/native/libhidapi-jni.so only so that the load succeeds.
 */
