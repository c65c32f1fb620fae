/* Stand-in for liblogin, the sign-in client (its calls come with the server stand-in). */
#include <jni.h>
