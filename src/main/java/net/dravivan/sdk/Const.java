/*
 * Builds every server address once, when the class loads, from the appc.server system property or
 * a local default. The property must therefore be set before anything first touches Const. Each
 * path is appended to the base directly, so the base needs its trailing slash.
 */
package net.dravivan.sdk;

/**
 * The server's addresses, all under the setting appc.server (a system property).
 */
final class Const {
	static final String _SERVER = System.getProperty("appc.server", "http://localhost:18080/");
	static final String _WEB = _SERVER + "web/";

	static final String URL_INIT = _SERVER + "api/init";
	static final String URL_PURCHASE_INIT = _SERVER + "api/purchase/init";
	static final String URL_PURCHASE_DATA_STORE = _SERVER + "api/purchase/data_store";
	static final String URL_PURCHASE_LOG = _SERVER + "api/purchase/log";
	static final String URL_PUSH_REGIST = _SERVER + "api/push/regist";
	static final String URL_PUSH_UNREGIST = _SERVER + "api/push/unregist";

	static final String URL_PURCHASE_WEB = _WEB + "store";
	static final String URL_RECOVER = _WEB + "recover";
}
