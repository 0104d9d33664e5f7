/* Stand-in for the maker's native password-sync library (libpasswordSync) that OpenLDAPHandler loads: each of the
   handler's native methods forwards its arguments to the static Java method of the same name and signature on
   com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap.OpenLDAPNativeStandIn and returns its String.
   Built by the pom into target/native/libpasswordSync.so. */
#include <jni.h>
#include <stdarg.h>

#define S "Ljava/lang/String;"
#define NATIVE(name) JNIEXPORT jstring JNICALL Java_com_calvodex_idmf_fw_iamapps_server_passwordSync_onpremise_openldap_OpenLDAPHandler_##name

static jstring forward(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, "com/calvodex/idmf/fw/iamapps/server/passwordSync/onpremise/openldap/OpenLDAPNativeStandIn");
	jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
	if (m == NULL)
	{
		return NULL;
	}
	va_list args;
	va_start(args, sig);
	jstring r = (jstring) (*env)->CallStaticObjectMethodV(env, c, m, args);
	va_end(args);
	return r;
}

NATIVE(domainAuthenticate)(JNIEnv *env, jobject self, jstring url, jstring username, jstring password, jstring domainName, jstring ldapPort, jstring sslPort)
{
	return forward(env, "domainAuthenticate", "(" S S S S S S ")" S, url, username, password, domainName, ldapPort, sslPort);
}

NATIVE(getUserAccount)(JNIEnv *env, jclass cls, jstring url, jstring username, jstring password, jstring domainName, jstring ldapPort, jstring sslPort, jstring userName, jstring appAttrib)
{
	return forward(env, "getUserAccount", "(" S S S S S S S S ")" S, url, username, password, domainName, ldapPort, sslPort, userName, appAttrib);
}

NATIVE(resetPassword)(JNIEnv *env, jobject self, jstring url, jstring username, jstring password, jstring domainName, jstring ldapPort, jstring sslPort, jstring endUsername, jstring newPassword)
{
	return forward(env, "resetPassword", "(" S S S S S S S S ")" S, url, username, password, domainName, ldapPort, sslPort, endUsername, newPassword);
}

NATIVE(changePassword)(JNIEnv *env, jobject self, jstring url, jstring username, jstring password, jstring domainName, jstring ldapPort, jstring sslPort, jstring endUserDn, jstring newPassword)
{
	return forward(env, "changePassword", "(" S S S S S S S S ")" S, url, username, password, domainName, ldapPort, sslPort, endUserDn, newPassword);
}

NATIVE(userAuthenticate)(JNIEnv *env, jobject self, jstring url, jstring ldapPort, jstring sslPort, jstring authUsername, jstring authPassword)
{
	return forward(env, "userAuthenticate", "(" S S S S S ")" S, url, ldapPort, sslPort, authUsername, authPassword);
}
