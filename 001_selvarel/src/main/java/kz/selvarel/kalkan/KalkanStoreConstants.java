package kz.selvarel.kalkan;

import java.util.HashMap;
import java.util.Map;

/**
 * Коды типов хранилищ и типы хранилищ KALKAN.
 */
public class KalkanStoreConstants {

	public static final String PKCS12 = "PKCS12";
	public static final Map<Integer, String> STORE_TYPES = new HashMap<Integer, String>();

	static {
		STORE_TYPES.put(17, PKCS12);
		STORE_TYPES.put(16, PKCS12);
		STORE_TYPES.put(1, PKCS12);
		STORE_TYPES.put(15, "AKKaztokenStore");
		STORE_TYPES.put(4, "AKKZIDCardStore");
		STORE_TYPES.put(14, "AKEToken72KStore");
	}

	// An unknown code gives a name that KALKAN has no store for.
	public static String StoreType(int type) {
		String name = STORE_TYPES.get(type);
		return name != null ? name : String.valueOf(type);
	}
}
