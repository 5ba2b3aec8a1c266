/*
 * Stand-in for the audio-identification SDK's native library (libaudioid.so), which
 * IdentificationControllerImpl loads with System.loadLibrary("audioid"). It is empty on purpose:
 * the matching is done by the Java stand-in, SearchController in stubs/java.
 */
