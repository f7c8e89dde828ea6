package kz.selvarel.kalkan;

import java.util.Map;

public class TokenUtil {

	// The slots of the token kind storeName (a KALKAN store type): the readers holding a card, "|"-joined.
	public static String loadSlotList(String storeName) {
		for (Map.Entry<Integer, String> store : KalkanStoreConstants.STORE_TYPES.entrySet()) {
			if (store.getValue().equals(storeName)) {
				return SignUtil.getStoreNames(store.getKey());
			}
		}
		return null;
	}
}
