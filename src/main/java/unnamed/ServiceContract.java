/*
 * Interface that adds nothing beyond what ContractBase already declares.
 */
package unnamed;

public interface ServiceContract extends ContractBase {
}
