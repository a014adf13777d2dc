/* Stand-in for the app's native libraries (libutils, libtinyWRAP, the OpenSL ES audio plugin).
   The build compiles this empty file into each of them under /data/data/com.sellalor.wificall/lib,
   where NgnEngine.initialize2() loads them by absolute path; the SIP stack itself is the Java
   stand-in in stubs/org/doubango. */
