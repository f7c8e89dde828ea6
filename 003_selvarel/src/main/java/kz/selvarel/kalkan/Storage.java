package kz.selvarel.kalkan;

/**
 * Тип хранилища по его коду: имя типа KALKAN и признак токена (устройства).
 */
public class Storage {

	private final String name;

	private Storage(String name) {
		this.name = name;
	}

	public static Storage get(int type) {
		return new Storage(KalkanStoreConstants.StoreType(type));
	}

	public String getName() {
		return name;
	}

	public boolean isToken() {
		return !KalkanStoreConstants.PKCS12.equals(name);
	}
}
