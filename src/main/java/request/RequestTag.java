/*
 * Declares no methods, so implementing it only marks a type.
 */
package request;

public interface RequestTag {

}
