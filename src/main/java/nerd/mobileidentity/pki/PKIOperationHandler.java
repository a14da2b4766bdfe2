/*
 * Marker interface with no methods.
 */
package nerd.mobileidentity.pki;

public interface PKIOperationHandler
{
}
