/* Stand-in for KALKAN's token exception. */
package kz.gov.pki.kalkan.exception;

public class KaztokenException extends Exception {
}
