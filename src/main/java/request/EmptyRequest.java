/*
 * Declares no fields or methods; instances carry only their type.
 */
package request;

public class EmptyRequest {
}
